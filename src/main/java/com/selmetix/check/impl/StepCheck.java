/*
 * Flags a single move that rises more than max-step but less than 1.5 blocks while the player is
 * reported on the ground, when it comes with little horizontal travel or the rise is itself large,
 * then cancels back and requests a setback.
 */
package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;
import com.selmetix.util.PlayerUtil;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

public final class StepCheck extends Check {

    public StepCheck(SelmeTix plugin) {
        super(plugin, "Step", "step");
    }

    public void handle(Player player, PlayerData data, PlayerMoveEvent event) {
        if (!shouldCheck(player, data) || PlayerUtil.isExemptMovement(player)) return;
        if (PlayerUtil.isOnClimbable(player) || PlayerUtil.isInLiquid(player) || player.isGliding()) return;

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;

        double dy = to.getY() - from.getY();
        double maxStep = cfg("max-step", 0.6);
        if (dy <= maxStep || dy >= 1.5) return;
        if (!player.isOnGround()) return;

        // 水平几乎无移动，或上升高度过大
        double h = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        // With the default max-step 0.6: dy 0.7 with h 0.3 flags, dy 0.7 with h 0.5 passes, and dy
        // 1.0 flags whatever h is.
        if (h < 0.45 || dy >= 0.9) {
            flag(player, data, String.format("step dy=%.3f h=%.3f", dy, h));
            event.setTo(from);
            plugin.getPunishmentManager().setback(player, data);
        }
    }
}
