package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;
import com.selmetix.util.PlayerUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class NoFallCheck extends Check {

    public NoFallCheck(SelmeTix plugin) {
        super(plugin, "NoFall", "nofall");
    }

    public void onMove(Player player, PlayerData data, PlayerMoveEvent event) {
        if (!shouldCheck(player, data) || PlayerUtil.isExemptMovement(player)) {
            return;
        }
        // Gliding, riptide, liquid or climbable clears fall tracking and marks damage as taken, so
        // any pending delayed check does nothing.
        if (player.isGliding() || player.isRiptiding() || PlayerUtil.isInLiquid(player)
                || PlayerUtil.isOnClimbable(player)) {
            data.setFallDistanceServer(0);
            data.setExpectingFallDamage(false);
            data.setFallDamageTaken(true);
            return;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }
        double dy = to.getY() - from.getY();
        // Server fall distance grows with every downward move (subtracting a negative dy). It is
        // cleared early only by a rise over 0.3 while on solid ground.
        if (dy < 0) {
            data.setFallDistanceServer(data.getFallDistanceServer() - dy);
        } else if (dy > 0.3 && PlayerUtil.isOnGroundSolid(player)) {
            data.setFallDistanceServer(0);
            data.setExpectingFallDamage(false);
        }

        boolean solid = PlayerUtil.isOnGroundSolid(player);
        // Ground spoof: the client reports on-ground with no solid support after falling more than
        // 1.5 blocks. (Air ticks cannot gate it: FlyCheck zeroes them on this same move once the
        // client claims ground.)
        if (!PlayerUtil.hasSolidSupport(player) && player.isOnGround() && data.getFallDistanceServer() > 1.5) {
            flag(player, data, String.format("ground-spoof fall=%.2f", data.getFallDistanceServer()));
        }

        if (!solid) {
            // While airborne, reaching the minimum distance (default 3) arms the expectation of
            // fall damage.
            if (data.getFallDistanceServer() >= cfg("min-fall-distance", 3.0)) {
                data.setExpectingFallDamage(true);
                data.setFallDamageTaken(false);
            }
            return;
        }

        double serverFall = data.getFallDistanceServer();
        double min = cfg("min-fall-distance", 3.0);
        if (data.isExpectingFallDamage() && serverFall >= min && !landsWithoutFallDamage(player, to, serverFall)) {
            data.setFallDamageTaken(false);
            final float clientFall = player.getFallDistance();
            // The check runs 2 ticks after landing, giving the server's own fall damage time to
            // arrive through onDamage and set fallDamageTaken.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) {
                    return;
                }
                PlayerData d = plugin.getDataManager().get(player.getUniqueId());
                if (d == null || d.isFallDamageTaken()) {
                    return;
                }
                // Damage is the fall minus 3, at least 1. A fall of 7.5 deals 4.5, and a fall of
                // 3.2 deals 1.
                double dmg = Math.max(1, serverFall - 3);
                player.damage(dmg);
                flag(player, d, String.format("nofall server=%.2f client=%.2f dmg=%.1f", serverFall, clientFall, dmg));
            }, 2L);
        }
        // Tracking is reset on every solid landing, whether or not damage was expected.
        data.setFallDistanceServer(0);
        data.setExpectingFallDamage(false);
    }

    /**
     * Slow falling and a slime block take all fall damage, and jump boost takes one block of fall
     * per level, so no damage event comes to wait for.
     */
    private static boolean landsWithoutFallDamage(Player player, Location to, double fall) {
        PotionEffect jump = player.getPotionEffect(PotionEffectType.getByKey(NamespacedKey.minecraft("jump_boost")));
        return player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || (jump != null && fall <= 4 + jump.getAmplifier())
                || to.getBlock().getRelative(BlockFace.DOWN).getType() == Material.SLIME_BLOCK;
    }

    public void onDamage(Player player, PlayerData data, EntityDamageEvent event) {
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            data.setFallDamageTaken(true);
            data.setExpectingFallDamage(false);
            data.setFallDistanceServer(0);
            // Only while force-when-cancelled is set positive (default 0, off) is a cancelled fall
            // damage event uncancelled and flagged, whatever cancelled it, and only when the check
            // applies; by default another plug-in's or a region's cancel stands.
            if (event.isCancelled() && cfg("force-when-cancelled", 0.0) > 0 && shouldCheck(player, data)) {
                event.setCancelled(false);
                flag(player, data, "fall-cancel-bypass");
            }
        }
    }
}
