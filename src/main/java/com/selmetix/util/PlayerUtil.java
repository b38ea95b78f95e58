/*
 * Answers yes/no questions about a player's movement state and the blocks around them, using
 * Bukkit player flags, block lookups at offsets from the player's location, and Material names.
 * The support and block-shape tests build on each other: isOnGroundSolid falls back to
 * hasSolidSupport, which probes points with isSupportBlock, and isFullSolidBlocking returns false
 * for anything isNonFullOrPassable accepts. Locations are cloned before offsetting, so the
 * player's own Location is never altered.
 */
package com.selmetix.util;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * 玩家姿态与方块环境判定。
 */
public final class PlayerUtil {

    private PlayerUtil() {
    }

    /**
     * Creative, spectator, flight, elytra gliding, riptide and swimming are exempt from movement checks.
     */
    public static boolean isExemptMovement(Player player) {
        GameMode mode = player.getGameMode();
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) {
            return true;
        }
        // Having flight allowed exempts the player even while walking, not only while actually
        // flying.
        if (player.isFlying() || player.getAllowFlight()) {
            return true;
        }
        if (player.isGliding() || player.isRiptiding() || player.isSwimming()) {
            return true;
        }
        return false;
    }

    /**
     * Heuristic: solid block under feet (player may be slightly inside).
     */
    public static boolean isOnGroundSolid(Player player) {
        Location loc = player.getLocation();
        // Samples the block 0.3 below the feet; any one of the three tests on the next line is
        // enough.
        Block below = loc.clone().subtract(0, 0.3, 0).getBlock();
        return below.getType().isSolid() || player.isOnGround() || hasSolidSupport(player);
    }

    public static boolean isInLiquid(Player player) {
        Block block = player.getLocation().getBlock();
        Block eye = player.getEyeLocation().getBlock();
        // Counts the player as in liquid if the feet, eye or below-feet block is liquid, or the
        // server's water or lava flag is set.
        return block.isLiquid() || eye.isLiquid() || block.getRelative(BlockFace.DOWN).isLiquid()
                || player.isInWater() || player.isInLava();
    }

    public static boolean isOnClimbable(Player player) {
        Block block = player.getLocation().getBlock();
        Material type = block.getType();
        // The explicit materials sit beside Tag.CLIMBABLE, so they count even if the tag does not
        // contain them.
        return type == Material.LADDER
                || type == Material.VINE
                || type == Material.TWISTING_VINES
                || type == Material.TWISTING_VINES_PLANT
                || type == Material.WEEPING_VINES
                || type == Material.WEEPING_VINES_PLANT
                || type == Material.SCAFFOLDING
                || Tag.CLIMBABLE.isTagged(type);
    }

    /**
     * Extra horizontal speed allowance from the Speed effect, per amplifier level.
     */
    public static double speedAmplifierBonus(Player player) {
        PotionEffect effect = player.getPotionEffect(PotionEffectType.SPEED);
        if (effect == null) {
            return 0;
        }
        // The amplifier is zero-based: Speed II has amplifier 1, giving (1 + 1) * 0.06 = 0.12.
        return (effect.getAmplifier() + 1) * 0.06;
    }

    /**
     * True if any block in the 3x3 area below the player is ice (reduced friction).
     */
    public static boolean nearIce(Player player) {
        Location base = player.getLocation();
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // Checks the nine blocks one level below, offset by -1 to 1 on x and z; any
                // material whose name contains ICE counts.
                Material m = base.clone().add(x, -1, z).getBlock().getType();
                if (m.name().contains("ICE")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Feet block is not liquid but the block below is water or lava, and the player is not swimming.
     */
    public static boolean standingOnWaterSurface(Player player) {
        Block feet = player.getLocation().getBlock();
        Block below = feet.getRelative(BlockFace.DOWN);
        if (feet.isLiquid()) {
            return false;
        }
        // Lava counts as a surface as well as water; a swimming player is never treated as on the
        // surface.
        if (below.getType() == Material.WATER || below.getType() == Material.LAVA) {
            return !player.isSwimming();
        }
        return false;
    }

    /**
     * 碰撞箱（脚/侧）下是否有可站立的实体方块或支撑物 — 贴边下落时 feet 方块常为空气。
     */
    public static boolean hasSolidSupport(Player player) {
        Location loc = player.getLocation();
        // Probes nine columns, the centre and ±0.35 on each axis near the edges of the footprint,
        // so a player overhanging a ledge still finds the block under one corner.
        double[] xs = {0.0, -0.35, 0.35};
        double[] zs = {0.0, -0.35, 0.35};
        for (double x : xs) {
            for (double z : zs) {
                // Steps down 0.2 at a time from 0.05 below the feet, stopping at 0.85 below, and
                // returns at the first support found.
                for (double y = -0.05; y >= -0.85; y -= 0.2) {
                    Block b = loc.clone().add(x, y, z).getBlock();
                    if (isSupportBlock(b)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** 可作为支撑的方块（实体块或睡莲、地毯、台阶等可踩平面） */
    public static boolean isSupportBlock(Block b) {
        if (b == null) {
            return false;
        }
        Material t = b.getType();
        if (t.isAir() || b.isLiquid()) {
            return false;
        }
        String n = t.name();
        // Checks run in order: these two materials, then thin walkable shapes matched by name,
        // count as support before any solidity test.
        if (t == Material.LILY_PAD || t == Material.FROSTED_ICE) {
            return true;
        }
        if (n.contains("CARPET") || n.contains("SLAB") || n.contains("STAIR")
                || n.contains("SNOW") || n.contains("MOSS_CARPET")) {
            return true;
        }
        try {
            // Passable non-solid blocks are rejected; if isPassable throws, the decision falls
            // through to isSolid alone.
            if (b.isPassable() && !t.isSolid()) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        return t.isSolid();
    }

    /** 非完整方块 / 可穿过（门、篱笆、栏杆等） */
    public static boolean isNonFullOrPassable(Block block) {
        // Null counts as non-full; air, liquid, passable blocks and blocks that neither occlude
        // nor are solid pass before the name list is consulted, and errors from either API call
        // are ignored.
        if (block == null) {
            return true;
        }
        Material t = block.getType();
        if (t.isAir() || block.isLiquid()) {
            return true;
        }
        try {
            if (block.isPassable()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (!t.isOccluding() && !t.isSolid()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        String n = t.name();
        // Substring matching catches every variant sharing a name part, e.g. OAK_FENCE_GATE
        // matches both FENCE and GATE, and any glass pane matches GLASS.
        return n.contains("DOOR") || n.contains("GATE") || n.contains("TRAPDOOR")
                || n.contains("FENCE") || n.contains("_WALL") || n.equals("WALL")
                || n.contains("PANE") || n.contains("BARS") || n.contains("BAMBOO")
                || n.contains("SIGN") || n.contains("BANNER") || n.contains("CARPET")
                || n.contains("SLAB") || n.contains("STAIR") || n.contains("CHAIN")
                || n.contains("LANTERN") || n.contains("CANDLE") || n.contains("TORCH")
                || n.contains("BUTTON") || n.contains("LEVER") || n.contains("PRESSURE")
                || n.contains("HEAD") || n.contains("SKULL") || n.contains("FLOWER")
                || n.contains("SAPLING") || n.contains("RAIL") || n.contains("SNOW")
                || n.contains("DRIPSTONE") || n.contains("CORAL") || n.contains("AZALEA")
                || n.contains("PROPAGULE") || n.contains("SCULK_VEIN") || n.contains("COCOA")
                || n.contains("LADDER") || n.contains("VINE") || n.contains("SCAFFOLD")
                || n.contains("ANVIL") || n.contains("CHEST") || n.contains("CAMPFIRE")
                || n.contains("BELL") || n.contains("ROD") || n.contains("BREWING")
                || n.contains("ENCHANT") || n.contains("HOPPER") || n.contains("CAULDRON")
                || n.contains("COMPOSTER") || n.contains("LECTERN") || n.contains("GRINDSTONE")
                || n.contains("STONECUTTER") || n.contains("LOOM") || n.contains("BED")
                || n.contains("PISTON") || n.contains("AMETHYST_CLUSTER")
                || n.contains("LIGHTNING") || n.contains("END_ROD")
                || n.contains("FLOWER_POT") || n.contains("POTTED")
                || n.contains("SUGAR_CANE") || n.contains("KELP") || n.contains("SEAGRASS")
                || n.contains("TALL_") || n.contains("CROP") || n.contains("WHEAT")
                || n.contains("CARROT") || n.contains("POTATO") || n.contains("BEETROOT")
                || n.contains("NETHER_WART") || n.contains("CACTUS")
                || t == Material.COBWEB || t == Material.POWDER_SNOW
                || n.contains("IRON_BARS") || n.contains("GLASS");
    }

    /**
     * 完整不透明方块。
     */
    public static boolean isFullSolidBlocking(Block block) {
        if (block == null) {
            return false;
        }
        // Everything isNonFullOrPassable accepts, including chests, glass and slabs, is rejected
        // first, so only full blocks reach the solidity and occlusion tests.
        if (isNonFullOrPassable(block)) {
            return false;
        }
        Material t = block.getType();
        if (!t.isSolid() || t.isAir()) {
            return false;
        }
        try {
            // If isOccluding throws, the block is assumed to block.
            return t.isOccluding();
        } catch (Throwable ignored) {
            return true;
        }
    }
}
