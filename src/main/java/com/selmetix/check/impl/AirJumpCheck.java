/*
 * Flags a player who rises again after already being airborne for several ticks, counting such
 * mid-air rises per stretch of airtime. It reads the air-tick counter that FlyCheck increments on
 * airborne moves, and the air-jump counter that FlyCheck resets to zero on solid ground. A flagged
 * move is rolled back to its start and a setback is applied.
 */
package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;
import com.selmetix.util.PlayerUtil;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

public final class AirJumpCheck extends Check {

    public AirJumpCheck(SelmeTix plugin) {
        super(plugin, "AirJump", "airjump");
    }

    public void handle(Player p, PlayerData data, PlayerMoveEvent e) {
        if (!shouldCheck(p, data) || PlayerUtil.isExemptMovement(p)) return;
        if (PlayerUtil.isOnClimbable(p) || PlayerUtil.isInLiquid(p) || p.isGliding() || p.isRiptiding()) return;

        Location from = e.getFrom();
        Location to = e.getTo();
        if (to == null) return;

        double dy = to.getY() - from.getY();
        int minAir = cfgInt("min-air-ticks", 6);
        double minDy = cfg("min-dy", 0.32);

        // Example with defaults: after 6 air ticks, an upward move of 0.40 (over 0.32) while not
        // on solid ground counts as one air jump.
        if (data.getAirTicks() >= minAir && dy > minDy && !PlayerUtil.isOnGroundSolid(p)) {
            int jumps = data.getAirJumpCount() + 1;
            data.setAirJumpCount(jumps);
            // With max-air-jumps at 1, the first counted rise already flags. The counter is not
            // reset here, so every further rise before landing flags again.
            if (jumps >= cfgInt("max-air-jumps", 1)) {
                flag(p, data, "air-jump n=" + jumps + " dy=" + String.format("%.3f", dy));
                e.setTo(from);
                plugin.getPunishmentManager().setback(p, data);
            }
        }
    }
}
