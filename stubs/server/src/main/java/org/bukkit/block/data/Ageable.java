// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.block.data;

/** Stand-in for the Bukkit API type of the same name: block data with an age (crops). */
public interface Ageable extends BlockData {
    int getAge();
    int getMaximumAge();
}
