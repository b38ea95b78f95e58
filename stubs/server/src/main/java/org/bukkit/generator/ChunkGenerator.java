// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.generator;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.World;

/** Stand-in for the Bukkit API type of the same name: a world asks it for each chunk's blocks the first time the chunk is used. */
public abstract class ChunkGenerator {
    /** The chunk's blocks; null (the default) means an empty chunk. */
    public ChunkData generateChunkData(World world, Random random, int x, int z, BiomeGrid biome) { return null; }

    protected final ChunkData createChunkData(World world) { return new ChunkData(world.getMinHeight(), world.getMaxHeight()); }

    /** Stand-in for the Bukkit API type of the same name (biomes are not modelled). */
    public interface BiomeGrid { }

    /** Stand-in for the Bukkit API type of the same name: the blocks set in one chunk, by chunk-relative position. */
    public static class ChunkData {
        private final int minHeight, maxHeight;
        private final Map<Integer, Material> blocks = new HashMap<>();

        ChunkData(int minHeight, int maxHeight) {
            this.minHeight = minHeight;
            this.maxHeight = maxHeight;
        }

        public void setBlock(int x, int y, int z, Material material) {
            if (x < 0 || x > 15 || z < 0 || z > 15 || y < minHeight || y >= maxHeight) return;
            blocks.put((y - minHeight) << 8 | z << 4 | x, material);
        }

        public Material getType(int x, int y, int z) {
            Material m = x < 0 || x > 15 || z < 0 || z > 15 ? null : blocks.get((y - minHeight) << 8 | z << 4 | x);
            return m == null ? Material.AIR : m;
        }

        /** Stand-in internal: every set block as {x, y, z} with its material. */
        public void forEach(java.util.function.BiConsumer<int[], Material> action) {
            blocks.forEach((k, m) -> action.accept(new int[]{k & 15, (k >> 8) + minHeight, (k >> 4) & 15}, m));
        }
    }
}
