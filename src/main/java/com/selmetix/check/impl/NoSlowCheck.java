/*
 * Caps the player's horizontal distance per move while isHandRaised reports an item in use or the
 * player is blocking. The limit is max-horizontal (default 0.16), plus half the speed-effect
 * bonus, times 1.4 near ice. Going past it flags the move, moves the player back and applies the
 * punishment setback.
 */
package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;
import com.selmetix.util.PlayerUtil;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Movement while using items that should slow movement (bow, eating, shield blocking).
 */
public final class NoSlowCheck extends Check {

    public NoSlowCheck(SelmeTix plugin) {
        super(plugin, "NoSlow", "noslow");
    }

    public void handle(Player player, PlayerData data, PlayerMoveEvent event) {
        if (!shouldCheck(player, data) || PlayerUtil.isExemptMovement(player)) {
            return;
        }
        if (!isUsingSlowItem(player)) {
            return;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }
        double h = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        // For example, a bonus of 0.1 gives 0.16 + 0.05 = 0.21, and near ice 0.21 × 1.4 = 0.294.
        double max = cfg("max-horizontal", 0.16) + PlayerUtil.speedAmplifierBonus(player) * 0.5;
        if (PlayerUtil.nearIce(player)) {
            max *= 1.4;
        }
        // The limit is checked against the straight-line horizontal step; vertical movement is
        // ignored.
        if (h > max) {
            flag(player, data, String.format("use-item h=%.3f max=%.3f", h, max));
            event.setTo(from);
            plugin.getPunishmentManager().setback(player, data);
        }
    }

    private static boolean isUsingSlowItem(Player player) {
        // Either a raised hand or blocking is enough for the move to be checked.
        if (player.isHandRaised() || player.isBlocking()) {
            return true;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        return hand != null && hand.getType().name().contains("SHIELD") && player.isHandRaised();
    }
}
