// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.boss;

/** Stand-in for the Bukkit API type of the same name. */
public enum BarStyle {
    SOLID, SEGMENTED_10
}
