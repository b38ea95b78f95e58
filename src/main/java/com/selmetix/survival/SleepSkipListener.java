package com.selmetix.survival;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedEnterEvent;

/**
 * Skips the night once modules.sleepskip.percent of the players in a world are asleep.
 */
public final class SleepSkipListener implements Listener {
    private final SelmeTix plugin;

    public SleepSkipListener(SelmeTix plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBed(PlayerBedEnterEvent e) {
        if (e.getBedEnterResult() != PlayerBedEnterEvent.BedEnterResult.OK || !plugin.moduleActive("sleepskip")) return;
        World w = e.getPlayer().getWorld();
        List<Player> players = w.getPlayers();
        // The entering player is not yet marked as sleeping while the event runs.
        long sleeping = players.stream().filter(p -> p == e.getPlayer() || p.isSleeping()).count();
        int percent = plugin.getConfig().getInt("modules.sleepskip.percent", 50);
        if (sleeping * 100 < (long) percent * players.size()) return;
        w.setTime(0);
        for (Player p : players) MessageUtil.send(p, "&e夜晚已跳过。");
    }
}
