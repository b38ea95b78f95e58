package com.selmetix.skyblock;

import org.bukkit.generator.ChunkGenerator;

/**
 * Generates nothing: with every shouldGenerate* left at its default (false) each chunk stays air,
 * and islands are pasted in later.
 */
public final class VoidChunkGenerator extends ChunkGenerator {
}
