/*
 * Measures the distance from the attacker's eye to the nearest point of the target's bounding box.
 * A hit beyond the limit is flagged and cancelled. The limit is creative-reach (5.2) in creative
 * mode and max-reach (3.3) otherwise, plus a ping allowance.
 */
package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.compat.VersionApi;
import com.selmetix.data.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public final class ReachCheck extends Check {

    public ReachCheck(SelmeTix plugin) {
        super(plugin, "Reach", "reach");
    }

    public void handle(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        if (!shouldCheck(player, data)) {
            return;
        }
        Entity target = event.getEntity();
        Vector eye = player.getEyeLocation().toVector();
        // Clamping each eye coordinate into the box gives its nearest point, so an eye inside the
        // box gives a distance of 0.
        Vector nearest = closestPoint(target, eye);
        double distance = eye.distance(nearest);

        double max = player.getGameMode() == GameMode.CREATIVE
                ? cfg("creative-reach", 5.2)
                : cfg("max-reach", 3.3);
        // Adds 0.0015 per unit of reported ping, capped at 0.6: a ping of 200 adds 0.3, and 400 or
        // more adds 0.6, giving 3.9 in survival by default.
        max += Math.min(0.6, VersionApi.ping(player) * 0.0015);

        if (distance > max) {
            flag(player, data, String.format("dist=%.2f max=%.2f", distance, max));
            event.setCancelled(true);
        }
    }

    private static Vector closestPoint(Entity entity, Vector from) {
        // Axis-aligned box of the target, used for the per-axis clamp below.
        BoundingBox box = entity.getBoundingBox();
        double x = clamp(from.getX(), box.getMinX(), box.getMaxX());
        double y = clamp(from.getY(), box.getMinY(), box.getMaxY());
        double z = clamp(from.getZ(), box.getMinZ(), box.getMaxZ());
        return new Vector(x, y, z);
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
