/*
 * Checks that players give way to knockback. onVelocity records the horizontal size of a large
 * enough velocity and opens a window of check-ticks moves; handle adds up horizontal travel over
 * those moves and, when the window closes, flags a total below min-take-ratio of the expected
 * amount. A new velocity during a window overwrites the pending one and restarts the count.
 */
package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;
import com.selmetix.util.PlayerUtil;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

public final class VelocityCheck extends Check {

    public VelocityCheck(SelmeTix plugin) {
        super(plugin, "Velocity", "velocity");
    }

    public void onVelocity(Player player, PlayerData data, Vector velocity) {
        if (!shouldCheck(player, data) || PlayerUtil.isExemptMovement(player)) return;
        double h = Math.hypot(velocity.getX(), velocity.getZ());
        if (h < cfg("min-horizontal", 0.15)) return;
        data.setPendingVelocityH(h);
        data.setVelocityTicksLeft(cfgInt("check-ticks", 8));
        data.setVelocityTakenAt(System.currentTimeMillis());
        data.setVelocityMovedH(0);
    }

    public void handle(Player player, PlayerData data, PlayerMoveEvent event) {
        // Once the countdown has reached zero this returns at once until onVelocity opens a new
        // window.
        if (!shouldCheck(player, data) || data.getVelocityTicksLeft() <= 0) return;
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;

        double moved = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        data.setVelocityMovedH(data.getVelocityMovedH() + moved);
        data.setVelocityTicksLeft(data.getVelocityTicksLeft() - 1);

        if (data.getVelocityTicksLeft() > 0) return;

        double expected = data.getPendingVelocityH();
        // For example expected 0.4 and 0.1 travelled over eight moves give ratio 0.25, below the
        // default 0.35; the 0.01 floor keeps the division off zero.
        double ratio = data.getVelocityMovedH() / Math.max(0.01, expected);
        double minRatio = cfg("min-take-ratio", 0.35);
        if (ratio < minRatio && expected >= cfg("min-horizontal", 0.15)) {
            flag(player, data, String.format("take=%.2f expect=%.2f ratio=%.2f",
                    data.getVelocityMovedH(), expected, ratio));
        }
        data.setPendingVelocityH(0);
        data.setVelocityMovedH(0);
    }
}
