/*
 * Stores a block-aligned cuboid selection as two corner triples plus a world name, and offers
 * min/max accessors that sort each axis, so either corner may be the larger one. The corners are
 * boxed Integers that stay null until set, so every min/max call unboxes them and throws
 * NullPointerException unless complete() is true; volume() checks this first. Change snapshots one
 * block's state so an edit can be undone, and ClipBlock records a block's material and data string
 * at an offset from some origin.
 */
package com.selmetix.we;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/** Region selection. */
public final class WeSelection {
    public String world;
    public Integer x1, y1, z1, x2, y2, z2;

    public boolean complete() {
        return world != null && x1 != null && y1 != null && z1 != null
                && x2 != null && y2 != null && z2 != null;
    }

    /**
     * Both setters overwrite world, so world always names the world of whichever corner was set
     * last.
     */
    public void setPos1(Location l) {
        world = l.getWorld().getName();
        x1 = l.getBlockX();
        y1 = l.getBlockY();
        z1 = l.getBlockZ();
    }

    public void setPos2(Location l) {
        world = l.getWorld().getName();
        x2 = l.getBlockX();
        y2 = l.getBlockY();
        z2 = l.getBlockZ();
    }

    public int minX() {
        return Math.min(x1, x2);
    }

    public int maxX() {
        return Math.max(x1, x2);
    }

    public int minY() {
        return Math.min(y1, y2);
    }

    public int maxY() {
        return Math.max(y1, y2);
    }

    public int minZ() {
        return Math.min(z1, z2);
    }

    public int maxZ() {
        return Math.max(z1, z2);
    }

    public long volume() {
        if (!complete()) {
            return 0;
        }
        // Bounds are inclusive: x1=0, x2=9 spans 10 blocks. A long product, so huge selections
        // cannot wrap.
        return (long) (maxX() - minX() + 1) * (maxY() - minY() + 1) * (maxZ() - minZ() + 1);
    }

    /** One block's prior state, captured so it can be restored. */
    public static final class Change {
        public final String world;
        public final int x, y, z;
        public final BlockState before;

        public Change(Block b) {
            this.world = b.getWorld().getName();
            this.x = b.getX();
            this.y = b.getY();
            this.z = b.getZ();
            this.before = b.getState();
        }

        /**
         * Forces the saved state back without physics updates. If that throws, it finds the world
         * by name and returns quietly if it is not loaded. Otherwise it writes the saved block
         * data, and if that also throws, only the material is restored.
         */
        public void restore() {
            try {
                before.update(true, false);
            } catch (Throwable t) {
                World w = Bukkit.getWorld(world);
                if (w == null) {
                    return;
                }
                Block b = w.getBlockAt(x, y, z);
                try {
                    b.setBlockData(before.getBlockData(), false);
                } catch (Throwable t2) {
                    b.setType(before.getType(), false);
                }
            }
        }
    }

    /** A relative copy of one block. */
    public static final class ClipBlock {
        public final int dx, dy, dz;
        public final Material type;
        public final String data;

        /**
         * data stays null when the block's data cannot be turned into a string, so readers must
         * handle a ClipBlock with a type but no data.
         */
        public ClipBlock(int dx, int dy, int dz, Block b) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.type = b.getType();
            String d = null;
            try {
                d = b.getBlockData().getAsString();
            } catch (Throwable ignored) {
            }
            this.data = d;
        }
    }
}
