package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;
import com.selmetix.util.PlayerUtil;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Walking while a container window is open. The config section is "inventory", the one the
 * panel writes (checks.inventory.*).
 */
public final class InventoryMoveCheck extends Check {

    public InventoryMoveCheck(SelmeTix plugin) {
        super(plugin, "InventoryMove", "inventory");
    }

    public void handle(Player player, PlayerData data, PlayerMoveEvent event) {
        if (!shouldCheck(player, data) || PlayerUtil.isExemptMovement(player) || !data.isInventoryOpen()) {
            return;
        }
        // Knockback, liquid, ice, climbing and airborne momentum move a player without input.
        if (data.getVelocityTicksLeft() > 0 || PlayerUtil.isInLiquid(player) || PlayerUtil.nearIce(player)
                || PlayerUtil.isOnClimbable(player) || !PlayerUtil.isOnGroundSolid(player)) {
            return;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }
        double h = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        double max = cfg("max-horizontal", 0.2);
        if (h > max) {
            flag(player, data, String.format("inv-move h=%.3f max=%.3f", h, max));
            event.setTo(from);
            plugin.getPunishmentManager().setback(player, data);
        }
    }
}
