package org.bukkit.boss;

/** Stand-in for the Bukkit API type of the same name. */
public enum BarStyle {
    SOLID, SEGMENTED_10
}
