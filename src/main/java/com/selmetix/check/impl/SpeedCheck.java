/*
 * Compares the horizontal distance of each move with an allowance built from configuration and the
 * player's state, and on excess flags, cancels the move back to its start and asks the punishment
 * manager for a setback.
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

public final class SpeedCheck extends Check {

    public SpeedCheck(SelmeTix plugin) {
        super(plugin, "Speed", "speed");
    }

    public void handle(Player player, PlayerData data, PlayerMoveEvent event) {
        if (!shouldCheck(player, data) || PlayerUtil.isExemptMovement(player)) return;
        Location from = event.getFrom();
        Location to = event.getTo();
        // Moves between worlds have no meaningful distance, so they are skipped.
        if (to == null || from.getWorld() != to.getWorld()) return;

        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double horizontal = Math.hypot(dx, dz);

        Vector velocity = player.getVelocity();
        double max = cfg("max-horizontal", 0.62);
        max += PlayerUtil.speedAmplifierBonus(player);
        max += Math.hypot(velocity.getX(), velocity.getZ());
        // The ice multiplier scales only what was added so far, while the sprint, tolerance and
        // partial-block additions come after it: with defaults, no velocity, on ice and sprinting,
        // 0.62 × 1.8 + 0.08 + 0.06 = 1.256.
        if (PlayerUtil.nearIce(player)) {
            max *= cfg("ice-multiplier", 1.8);
        }
        if (player.isSprinting()) {
            max += 0.08;
        }
        max += 0.06; // 容许误差
        if (PlayerUtil.isNonFullOrPassable(to.getBlock()) || PlayerUtil.isNonFullOrPassable(from.getBlock())) {
            max += 0.10;
        }
        if (PlayerUtil.isInLiquid(player)) {
            // In liquid the allowance is raised to at least 0.50 and never lowered.
            max = Math.max(max, 0.50);
        }

        if (horizontal > max) {
            flag(player, data, String.format("h=%.3f max=%.3f", horizontal, max));
            event.setTo(from);
            plugin.getPunishmentManager().setback(player, data);
        }
    }
}
