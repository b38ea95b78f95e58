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
    private int tickLeft;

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
        // Interval is in seconds with a floor of 60, e.g. a configured 30 becomes 60.
        int interval = Math.max(60, plugin.getConfig().getInt("modules.clearlag.interval-seconds", 300));
        tickLeft = interval;
        // Runs every 20 ticks, so each tick() call counts down one second.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    private void tick() {
        // While the module is inactive the countdown pauses rather than resets.
        if (!enabled()) return;
        tickLeft--;
        int warn = plugin.getConfig().getInt("modules.clearlag.warn-seconds", 15);
        // If warn-seconds equals 10, 5 or 3, only one message is sent at that second.
        if (tickLeft == warn || tickLeft == 10 || tickLeft == 5 || tickLeft == 3) {
            Bukkit.broadcastMessage(MessageUtil.color("&e[清理] &f将在 &c" + tickLeft + " &f秒后清理掉落物…"));
        }
        if (tickLeft <= 0) {
            int n = clearNow(false);
            Bukkit.broadcastMessage(MessageUtil.color("&a[清理] &f已清理 &e" + n + " &f个实体。"));
            // Config is re-read, so a new interval applies from the next cycle.
            tickLeft = Math.max(60, plugin.getConfig().getInt("modules.clearlag.interval-seconds", 300));
        }
    }

    public int clearNow(boolean includeMonsters) {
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
