// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit API type of the same name: a 16x16 column of a world. */
public class Chunk {
    private final World world;
    private final int x, z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getZ() { return z; }

    /** A block by its position inside the chunk (0-15 on x and z, world height on y). */
    public Block getBlock(int x, int y, int z) { return world.getBlockAt((this.x << 4) | (x & 15), y, (this.z << 4) | (z & 15)); }

    public org.bukkit.block.BlockState[] getTileEntities() { return world.tileEntities(x, z); }

    /**
     * The generate flag is ignored and true is always returned, unlike Bukkit, which returns false
     * when loading fails.
     */
    public boolean load(boolean generate) {
        world.loadChunk(x, z);
        return true;
    }

    public boolean addPluginChunkTicket(Plugin plugin) { return world.addPluginChunkTicket(x, z, plugin); }

    public boolean removePluginChunkTicket(Plugin plugin) { return world.removePluginChunkTicket(x, z, plugin); }

    @Override public String toString() { return "Chunk{world=" + world.getName() + ",x=" + x + ",z=" + z + "}"; }
}
