/*
 * Tracks airtime on each move and runs several airborne tests in order: hovering, sustained
 * ascent, a single large rise, slow gliding, and horizontal speed in the air. It maintains the
 * air, ground, ascend, glide and air-jump counters in PlayerData that other checks read. Those
 * counters are reset on solid ground, in liquid, on climbables, and under levitation, slow
 * falling, gliding or riptide. Hover, jetpack and ascend roll the move back and return. The glide
 * branch does not return, but its rollback zeroes air ticks, so the air-speed test cannot fire on
 * the same move.
 */
package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;
import com.selmetix.util.PlayerUtil;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

/** 飞行/悬停/滞空检测 */
public final class FlyCheck extends Check {

    public FlyCheck(SelmeTix plugin) {
        super(plugin, "Fly", "fly");
    }

    public void handle(Player p, PlayerData data, PlayerMoveEvent e) {
        if (!shouldCheck(p, data) || PlayerUtil.isExemptMovement(p)) return;
        if (PlayerUtil.isOnClimbable(p) || PlayerUtil.isInLiquid(p)
                || p.hasPotionEffect(PotionEffectType.LEVITATION)
                || p.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || p.isGliding() || p.isRiptiding()) {
            data.setAirTicks(0);
            data.setAscendStreak(0);
            data.setGlideStreak(0);
            return;
        }

        Location from = e.getFrom();
        Location to = e.getTo();
        if (to == null) return;

        boolean onGround = PlayerUtil.isOnGroundSolid(p);
        // The ground state is stored before any early return, so it reflects every move that
        // reaches this point.
        data.setOnGround(onGround);
        if (onGround) {
            data.setAirTicks(0);
            data.setGroundTicks(data.getGroundTicks() + 1);
            data.setAscendStreak(0);
            data.setGlideStreak(0);
            data.setAirJumpCount(0);
            // The destination is cloned before being stored as the setback location, so later
            // changes to the event's location do not alter it.
            data.setSetbackLocation(to.clone());
            return;
        }

        data.setGroundTicks(0);
        data.setAirTicks(data.getAirTicks() + 1);
        double dy = to.getY() - from.getY();
        double dh = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());

        int maxAirTicks = cfgInt("max-air-ticks", 28);
        // Hover: with the default, more than 28 air ticks while not falling faster than 0.08 per
        // move.
        if (data.getAirTicks() > maxAirTicks && dy >= -0.08) {
            flag(p, data, "hover air=" + data.getAirTicks() + " dy=" + fmt(dy));
            cancelTowardsGround(p, data, e);
            return;
        }

        // Any move rising more than 0.08 extends the ascent streak, and any other move clears it.
        if (dy > 0.08) {
            data.setAscendStreak(data.getAscendStreak() + 1);
        } else {
            data.setAscendStreak(0);
        }
        int maxAscend = cfgInt("max-ascend-streak", 6);
        // Example with defaults: after more than 4 air ticks, 6 consecutive moves that each rise
        // over 0.08 flag as jetpack.
        if (data.getAirTicks() > 4 && data.getAscendStreak() >= maxAscend) {
            flag(p, data, "jetpack streak=" + data.getAscendStreak() + " dy=" + fmt(dy));
            cancelTowardsGround(p, data, e);
            return;
        }

        // Flags a rise of over 0.36 in one move, after 8 air ticks, while the server-side upward
        // velocity is at most 0.12.
        if (data.getAirTicks() > 8 && dy > 0.36 && p.getVelocity().getY() <= 0.12) {
            flag(p, data, "ascend dy=" + fmt(dy));
            cancelTowardsGround(p, data, e);
            return;
        }

        // Glide counts slow descents between 0.02 and 0.18 per move with under 0.6 horizontal
        // movement. Moves falling less than 0.02 or between 0.18 and 0.2, or moving wider, leave
        // the streak unchanged rather than resetting it.
        if (data.getAirTicks() > 15 && dy < -0.02 && dy > -0.18 && dh < 0.6) {
            data.setGlideStreak(data.getGlideStreak() + 1);
            if (data.getGlideStreak() >= cfgInt("max-glide-streak", 10)) {
                flag(p, data, "glide dy=" + fmt(dy));
                cancelTowardsGround(p, data, e);
            }
        } else if (dy <= -0.2 || dy >= 0) {
            data.setGlideStreak(0);
        }

        // Uses a default cap of 0.75 blocks per move after 10 air ticks, and ignores fast falls
        // below -0.2.
        if (!p.isGliding() && data.getAirTicks() > 10 && dh > cfg("max-air-horizontal", 0.75) && dy > -0.2) {
            flag(p, data, "air-speed h=" + fmt(dh));
            cancelTowardsGround(p, data, e);
        }
    }

    /**
     * Resets the airtime counters after the setback, so the next move starts a fresh count. Ground
     * ticks and the air-jump count are left unchanged.
     */
    private void cancelTowardsGround(Player p, PlayerData data, PlayerMoveEvent e) {
        e.setTo(e.getFrom());
        plugin.getPunishmentManager().setback(p, data);
        data.setAirTicks(0);
        data.setAscendStreak(0);
        data.setGlideStreak(0);
    }

    private static String fmt(double d) {
        return String.format("%.3f", d);
    }
}
