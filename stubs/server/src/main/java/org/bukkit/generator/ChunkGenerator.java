package org.bukkit.generator;

/** Stand-in for the Bukkit API type of the same name. */
public abstract class ChunkGenerator {
}
