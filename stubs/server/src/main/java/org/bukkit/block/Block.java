package org.bukkit.block;

/** Stand-in for the Bukkit API type of the same name. */
public class Block {
}
