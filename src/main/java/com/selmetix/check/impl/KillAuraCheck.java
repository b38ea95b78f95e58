/*
 * Runs combat tests on each attack event in a fixed order. Any failing test flags, cancels the hit
 * and returns: attacks per one-second window, attacking with the inventory open, the angle between
 * look direction and target, target switching within 400 ms, and yaw or pitch jumps between
 * attacks less than 250 ms apart. PlayerData holds the windows, the last target and the last
 * attack rotation between calls. Rotation is recorded only at the end, so an attack cut short by a
 * return leaves the previous snapshot in place.
 */
package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.util.Vector;

/**
 * KillAura analysis: throughput (CPS), attack angle, target switching, rotation snaps.
 */
public final class KillAuraCheck extends Check {

    public KillAuraCheck(SelmeTix plugin) {
        super(plugin, "KillAura", "killaura");
    }

    public void handle(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        if (!shouldCheck(player, data)) {
            return;
        }

        long now = System.currentTimeMillis();
        // The window is fixed, not sliding: it restarts once more than 1000 ms have passed since
        // its start, and the count is raised after any reset, so the first attack counts as 1.
        // With the default of 16, the 17th attack in a window and each later one flag.
        if (now - data.getCpsWindowStart() > 1000L) {
            data.setCpsCounter(0);
            data.setCpsWindowStart(now);
        }
        data.incrementCps();
        int maxCps = cfgInt("max-cps", 16);
        if (data.getCpsCounter() > maxCps) {
            flag(player, data, "cps=" + data.getCpsCounter());
            event.setCancelled(true);
            return;
        }

        if (data.isInventoryOpen()) {
            flag(player, data, "attack-in-inventory");
            event.setCancelled(true);
            return;
        }

        Entity target = event.getEntity();
        Location eye = player.getEyeLocation();
        // Aims at a point 90% of the target's height above its location and takes the vector from
        // the player's eye to it.
        Vector toTarget = target.getLocation().add(0, target.getHeight() * 0.9, 0).toVector().subtract(eye.toVector());
        double dist = toTarget.length();
        // A target at the eye point has no usable direction, so the remaining tests and the
        // rotation record are skipped.
        if (dist < 0.01) {
            return;
        }
        toTarget.normalize();

        Vector look = eye.getDirection().normalize();
        double dot = look.dot(toTarget);
        // The dot product is clamped to [-1, 1] because rounding can push it just outside acos's
        // domain, which would give NaN.
        double angle = Math.toDegrees(Math.acos(Math.min(1.0, Math.max(-1.0, dot))));
        double maxAngle = cfg("max-angle", 75.0);
        // Applies only beyond 1.2 blocks, where small offsets no longer make large angles; with
        // the default of 75, an 80° hit at 2 blocks flags.
        if (angle > maxAngle && dist > 1.2) {
            flag(player, data, String.format("angle=%.1f", angle));
            event.setCancelled(true);
            return;
        }

        UUID tid = target.getUniqueId();
        // A new window starts when none exists or the last began over 400 ms ago, and counts the
        // first target as 1. Inside the window only a hit on a different target than the last one
        // adds to the count. With the default of 3, hitting A, B, then C inside one window flags
        // on C.
        if (data.getMultiTargetWindowStart() == 0L || now - data.getMultiTargetWindowStart() > 400L) {
            data.setMultiTargetWindowStart(now);
            data.setMultiTargetHits(1);
            data.setLastAttackTarget(tid);
        } else if (data.getLastAttackTarget() != null && !data.getLastAttackTarget().equals(tid)) {
            data.setMultiTargetHits(data.getMultiTargetHits() + 1);
            data.setLastAttackTarget(tid);
            int maxSwitch = cfgInt("max-switch-targets", 3);
            if (data.getMultiTargetHits() >= maxSwitch) {
                flag(player, data, "multi-target=" + data.getMultiTargetHits());
                event.setCancelled(true);
                return;
            }
        }

        float yaw = player.getLocation().getYaw();
        float pitch = player.getLocation().getPitch();
        // Compares only with the last recorded attack, and only when it was under 250 ms ago.
        if (data.getLastAttackTime() > 0 && now - data.getLastAttackTime() < 250L) {
            // The yaw difference is wrapped, so turning from 179 to -179 counts as 2°, not 358°.
            float deltaYaw = Math.abs(wrapDegrees(yaw - data.getLastAttackYaw()));
            float deltaPitch = Math.abs(pitch - data.getLastAttackPitch());
            double maxSnap = cfg("max-snap", 55.0);
            if (deltaYaw > maxSnap || deltaPitch > maxSnap) {
                flag(player, data, String.format("snap yaw=%.1f pitch=%.1f", deltaYaw, deltaPitch));
                event.setCancelled(true);
                return;
            }
        }
        data.setLastAttackTime(now);
        data.setLastYaw(yaw);
        data.setLastPitch(pitch);
        data.setLastAttackYaw(yaw);
        data.setLastAttackPitch(pitch);
    }

    /**
     * Maps any angle into [-180, 180). Java's % keeps the dividend's sign, so 190 gives -170 and
     * -370 gives -10.
     */
    private static float wrapDegrees(float deg) {
        deg %= 360f;
        if (deg >= 180f) deg -= 360f;
        if (deg < -180f) deg += 360f;
        return deg;
    }
}
