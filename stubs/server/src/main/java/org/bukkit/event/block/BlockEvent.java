package org.bukkit.event.block;

/** Stand-in for the Bukkit API type of the same name. */
public abstract class BlockEvent extends org.bukkit.event.Event {
}
