/*
 * Runs two tests on each move. If both the feet and head blocks of the target position are full
 * solid blocks, a buffer grows, and reaching the limit flags, resets the buffer and sets the
 * player back. Any other move lowers the buffer by 1. Such a move with a horizontal step of at
 * least 0.28 is also tested at its midpoint, half a block up, and a full solid block there flags
 * and sets back at once unless the player is climbing.
 */
package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;
import com.selmetix.util.PlayerUtil;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

public final class PhaseCheck extends Check {

    public PhaseCheck(SelmeTix plugin) {
        super(plugin, "Phase", "phase");
    }

    public void handle(Player player, PlayerData data, PlayerMoveEvent event) {
        if (!shouldCheck(player, data) || PlayerUtil.isExemptMovement(player)) {
            data.setPhaseBuffer(0);
            return;
        }
        Location to = event.getTo();
        if (to == null) {
            return;
        }
        Block feet = to.getBlock();
        Block head = to.clone().add(0, 1, 0).getBlock();
        if (PlayerUtil.isFullSolidBlocking(feet) && PlayerUtil.isFullSolidBlocking(head)) {
            data.setPhaseBuffer(data.getPhaseBuffer() + 1);
            // The limit is at least 2 and defaults to 3.
            int need = Math.max(2, cfgInt("buffer", 3));
            if (data.getPhaseBuffer() >= need) {
                flag(player, data, "inside-block " + feet.getType().name());
                data.setPhaseBuffer(0);
                event.setTo(event.getFrom());
                plugin.getPunishmentManager().setback(player, data);
            }
            return;
        }
        // Decays by 1 per clear move. So alternating inside and outside moves give 1, 0, 1, … and
        // never reach the limit of 2.
        data.setPhaseBuffer(Math.max(0, data.getPhaseBuffer() - 1));

        Location from = event.getFrom();
        double h = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        // Shorter steps skip the midpoint test, which only sees a wall crossed within a single
        // move.
        if (h < 0.28) {
            return;
        }
        // The point halfway along the horizontal step, at from's height plus 0.5.
        Block mid = from.clone().add((to.getX() - from.getX()) * 0.5, 0.5, (to.getZ() - from.getZ()) * 0.5).getBlock();
        if (PlayerUtil.isFullSolidBlocking(mid) && !PlayerUtil.isOnClimbable(player)) {
            flag(player, data, "through-wall " + mid.getType().name());
            event.setTo(from);
            plugin.getPunishmentManager().setback(player, data);
        }
    }
}
