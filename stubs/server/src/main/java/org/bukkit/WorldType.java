package org.bukkit;

/** Stand-in for the Bukkit API type of the same name. */
public enum WorldType {
    NORMAL, FLAT, LARGE_BIOMES, AMPLIFIED
}
