// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit;

/** Stand-in for the Bukkit API type of the same name. */
public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK
}
