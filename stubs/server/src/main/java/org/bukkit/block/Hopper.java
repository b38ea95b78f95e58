// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.block;

/** Stand-in for the Bukkit API type of the same name. */
public class Hopper extends Container {
    Hopper(Block block) { super(block); }
}
