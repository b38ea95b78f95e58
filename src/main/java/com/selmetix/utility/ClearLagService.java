/*
 * Periodically removes dropped items, and optionally unnamed monsters, from every loaded world.
 * restart cancels any earlier task and schedules tick once per second. tick counts secondsLeft
 * down, broadcasts warnings, and at zero calls clearNow and resets the countdown.
 */
package com.selmetix.utility;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.scheduler.BukkitTask;

public final class ClearLagService {
    private final SelmeTix plugin;
    private BukkitTask task;
    private int secondsLeft;

    public ClearLagService(SelmeTix plugin) {
        this.plugin = plugin;
        restart();
    }

    public boolean enabled() {
        return plugin.moduleActive("clearlag");
    }

    public void restart() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // The interval is clamped to at least 60 seconds and defaults to 300.
        int interval = Math.max(60, plugin.getConfig().getInt("modules.clearlag.interval-seconds", 300));
        secondsLeft = interval;
        // The first tick comes after 20 server ticks and repeats every 20, roughly once per
        // second.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    private void tick() {
        // While the module is off the timer keeps running, but the countdown is frozen.
        if (!enabled()) return;
        secondsLeft--;
        int warn = plugin.getConfig().getInt("modules.clearlag.warn-seconds", 15);
        // With default settings, warnings go out at 15, 10, 5 and 3 seconds left; a warn value
        // that equals one of the fixed ones sends that message only once.
        if (secondsLeft == warn || secondsLeft == 10 || secondsLeft == 5 || secondsLeft == 3) {
            Bukkit.broadcastMessage(MessageUtil.color("&e[清理] &f将在 &c" + secondsLeft + " &f秒后清理掉落物…"));
        }
        if (secondsLeft <= 0) {
            int n = clearNow(false);
            Bukkit.broadcastMessage(MessageUtil.color("&a[清理] &f已清理 &e" + n + " &f个实体。"));
            // The config is re-read, so a changed interval takes effect from the next cycle.
            secondsLeft = Math.max(60, plugin.getConfig().getInt("modules.clearlag.interval-seconds", 300));
        }
    }

    public int clearNow(boolean includeMonsters) {
        // The config flag can turn on monster removal even when the caller passes false. Monsters
        // with a custom name are kept, and the count returned covers both items and monsters.
        boolean monsters = includeMonsters || plugin.getConfig().getBoolean("modules.clearlag.clear-monsters", false);
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity e : world.getEntities()) {
                if (e instanceof Item) {
                    e.remove();
                    removed++;
                } else if (monsters && e instanceof Monster && e.getCustomName() == null) {
                    e.remove();
                    removed++;
                }
            }
        }
        return removed;
    }
}
