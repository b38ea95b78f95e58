/*
 * Treats critical hits landed while standing on ground, or while not falling, as suspicious. It
 * keeps a streak of such hits in PlayerData and cancels the damage once the streak reaches the
 * configured length.
 */
package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;
import com.selmetix.util.PlayerUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public final class CriticalsCheck extends Check {

    public CriticalsCheck(SelmeTix plugin) {
        super(plugin, "Criticals", "criticals");
    }

    public void handle(Player p, PlayerData data, EntityDamageByEntityEvent e) {
        if (!shouldCheck(p, data)) return;
        // A non-critical hit breaks the streak, so only consecutive suspicious crits add up.
        if (!e.isCritical()) {
            data.setGroundCritStreak(0);
            return;
        }
        boolean onGround = PlayerUtil.isOnGroundSolid(p) || p.isOnGround();
        double vy = p.getVelocity().getY();
        // !(vy >= -0.08) is true both for vy below -0.08 and for NaN. A hit therefore counts as
        // falling when the player moves downward faster than 0.08 or has more than one air tick.
        boolean falling = !(vy >= -0.08) || data.getAirTicks() > 1;
        if (onGround || !falling) {
            int streak = data.getGroundCritStreak() + 1;
            data.setGroundCritStreak(streak);
            int need = cfgInt("streak", 2);
            // With the default of 2, the second consecutive suspicious crit flags and is
            // cancelled. Later ones keep flagging, because the streak resets only on a
            // non-critical hit or a genuinely falling crit.
            if (streak >= need) {
                flag(p, data, "ground-crit streak=" + streak);
                e.setCancelled(true);
            }
        } else {
            data.setGroundCritStreak(0);
        }
    }
}
