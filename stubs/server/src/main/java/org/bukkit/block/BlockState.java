// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.BlockDataImpl;

/**
 * Stand-in for the Bukkit API type of the same name: a snapshot of a block's type, data and block-entity data
 * (spawner type, sign lines), written back by update. A state held by an item (BlockStateMeta) has no block.
 */
public class BlockState {
    private final Block block;
    private final BlockDataImpl data;
    /** Snapshot of the block-entity data the subclass keeps (kept by the world per block). */
    Object tile;

    BlockState(Block block) {
        this.block = block;
        this.data = block.getWorld().dataAt(block.getX(), block.getY(), block.getZ()).copy();
        Object t = block.getWorld().tileData().get(World.key(block.getX(), block.getY(), block.getZ()));
        this.tile = t instanceof String[] a ? a.clone() : t;
    }

    BlockState(Material material) {
        this.block = null;
        this.data = BlockDataImpl.of(material);
    }

    /** Stand-in internal: the state an item of this material holds (BlockStateMeta), not placed in any world. */
    public static BlockState of(Material material) {
        if (material == Material.SPAWNER) return new CreatureSpawner(material);
        if (material.name().endsWith("_SIGN")) return new Sign(material);
        return new BlockState(material);
    }

    public Block getBlock() {
        if (block == null) throw new IllegalStateException("The blockState must be placed to call this method");
        return block;
    }

    public Location getLocation() { return getBlock().getLocation(); }

    public Material getType() { return data.getMaterial(); }

    public BlockData getBlockData() { return data.copy(); }

    public boolean update() { return update(false, true); }

    /** Writes the snapshot back; without force it fails when the block's type changed meanwhile. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (block == null) return true;
        if (!force && block.getType() != data.getMaterial()) return false;
        block.setBlockData(data, applyPhysics);
        long k = World.key(block.getX(), block.getY(), block.getZ());
        if (tile != null) block.getWorld().tileData().put(k, tile instanceof String[] a ? a.clone() : tile);
        return true;
    }
}
