/*
 * Flags climbing a wall without support: the move must rise more than min-dy, the player must be
 * off solid ground, airborne for at least min-air-ticks and next to a wall, after which the move
 * is cancelled back and a setback is requested.
 */
package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;
import com.selmetix.util.PlayerUtil;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * 攀墙检测
 */
public final class SpiderCheck extends Check {

    public SpiderCheck(SelmeTix plugin) {
        super(plugin, "Spider", "spider");
    }

    public void handle(Player player, PlayerData data, PlayerMoveEvent event) {
        if (!shouldCheck(player, data) || PlayerUtil.isExemptMovement(player)) return;
        if (PlayerUtil.isOnClimbable(player) || PlayerUtil.isInLiquid(player) || player.isGliding()) return;

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;

        double dy = to.getY() - from.getY();
        double minDy = cfg("min-dy", 0.28);
        // The cheap height test runs before the ground lookup, so level and falling moves return
        // early.
        if (dy <= minDy) return;
        if (PlayerUtil.isOnGroundSolid(player)) return;

        int minAir = cfgInt("min-air-ticks", 6);
        if (touchingWall(to) && data.getAirTicks() >= minAir) {
            flag(player, data, "wall-climb dy=" + String.format("%.3f", dy));
            event.setTo(from);
            plugin.getPunishmentManager().setback(player, data);
        }
    }

    /**
     * Looks only at the four horizontal neighbours of the block at the destination; a neighbour
     * counts as a wall when solid and not a slab, stair, fence or cobweb, matched by material
     * name.
     */
    private static boolean touchingWall(Location loc) {
        Block b = loc.getBlock();
        for (BlockFace f : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            Material t = b.getRelative(f).getType();
            if (t.isSolid() && !t.name().contains("SLAB") && !t.name().contains("STAIR")
                    && !t.name().contains("FENCE") && t != Material.COBWEB) {
                return true;
            }
        }
        return false;
    }
}
