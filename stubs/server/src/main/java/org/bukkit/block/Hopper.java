package org.bukkit.block;

/** Stand-in for the Bukkit API type of the same name. */
public class Hopper extends Container {
    Hopper(Block block) { super(block); }
}
