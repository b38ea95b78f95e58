/*
 * Screens each block placement in four stages that share the per-player placement window kept in
 * PlayerData: a rate limit, a check for blocks placed under the feet while facing away, a check
 * for fast upward towering, and a reach limit. The first stage that flags cancels the event and
 * returns, so later stages only see placements that passed the earlier ones.
 */
package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.util.Vector;

public final class ScaffoldCheck extends Check {

    public ScaffoldCheck(SelmeTix plugin) {
        super(plugin, "Scaffold", "scaffold");
    }

    public void handle(Player player, PlayerData data, BlockPlaceEvent event) {
        if (!shouldCheck(player, data)) return;
        long now = System.currentTimeMillis();
        // The window restarts once more than 1000 ms have passed since it began, so with the
        // default of 12 the 13th placement inside one window is flagged.
        if (now - data.getPlaceWindowStart() > 1000) {
            data.setPlaceCount(0);
            data.setPlaceWindowStart(now);
        }
        data.incrementPlaceCount();
        int maxPlace = cfgInt("max-places-per-second", 12);
        if (data.getPlaceCount() > maxPlace) {
            flag(player, data, "place-rate=" + data.getPlaceCount());
            event.setCancelled(true);
            return;
        }
        Block b = event.getBlockPlaced();
        Location eye = player.getEyeLocation();
        Vector toBlock = b.getLocation().add(0.5, 0.5, 0.5).toVector().subtract(eye.toVector());
        double dist = toBlock.length();
        if (dist < 0.01) return;
        toBlock.normalize();
        Vector look = eye.getDirection().normalize();
        // The dot product is clamped to [-1, 1] because rounding can push it just outside the
        // domain of acos, which would give NaN.
        double angle = Math.toDegrees(Math.acos(Math.min(1, Math.max(-1, look.dot(toBlock)))));
        boolean underFeet = b.getY() <= player.getLocation().getBlockY()
                && Math.abs(b.getX() - player.getLocation().getBlockX()) <= 1
                && Math.abs(b.getZ() - player.getLocation().getBlockZ()) <= 1;
        double maxAngle = cfg("max-place-angle", 90);
        float pitch = player.getLocation().getPitch();
        // Under the feet means at or below the feet block's Y within the 3x3 columns around the
        // player; a pitch under 55 means not looking steeply down, and an angle over the default
        // 90 means the block lies behind the view direction.
        if (underFeet && angle > maxAngle && pitch < 55f) {
            flag(player, data, String.format("angle=%.1f pitch=%.1f", angle, pitch));
            event.setCancelled(true);
            return;
        }
        // 砖头塔：面向天上连续放置
        if (b.getY() > player.getLocation().getBlockY() && pitch < -20f
                && data.getPlaceCount() > 6
                && Math.abs(b.getX() - player.getLocation().getBlockX()) <= 1
                && Math.abs(b.getZ() - player.getLocation().getBlockZ()) <= 1) {
            flag(player, data, "tower places=" + data.getPlaceCount());
            event.setCancelled(true);
            return;
        }
        if (dist > 5.5) {
            flag(player, data, String.format("placeDist=%.2f", dist));
            event.setCancelled(true);
        }
    }
}
