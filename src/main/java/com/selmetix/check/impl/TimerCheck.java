/*
 * Counts move events per player and, once a window of at least one second has passed, compares the
 * count with one move per 50 ms; a ratio over max-ratio with more than 25 moves flags and cancels
 * the closing move, and every closed window resets the count and start time.
 */
package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Timer 移动包高频发送检测
 */
public final class TimerCheck extends Check {

    public TimerCheck(SelmeTix plugin) {
        super(plugin, "Timer", "timer");
    }

    public void handle(Player player, PlayerData data, PlayerMoveEvent event) {
        if (!shouldCheck(player, data)) return;
        data.incrementMovePackets();
        long now = System.currentTimeMillis();
        long elapsed = now - data.getTimerWindowStart();
        if (elapsed < 1000) return;

        // For example 1200 ms gives 24 expected moves, and 30 counted moves give ratio 1.25, above
        // the default 1.15.
        double expected = elapsed / 50.0;
        double ratio = data.getMovePackets() / Math.max(1.0, expected);
        double maxRatio = cfg("max-ratio", 1.15);
        if (ratio > maxRatio && data.getMovePackets() > 25) {
            flag(player, data, String.format("ratio=%.2f packets=%d", ratio, data.getMovePackets()));
            event.setCancelled(true);
        }
        data.setMovePackets(0);
        data.setTimerWindowStart(now);
        data.setLastMoveTime(now);
    }
}
