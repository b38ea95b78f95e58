package org.bukkit.event.player;

/** Stand-in for the Bukkit API type of the same name. */
public abstract class PlayerEvent extends org.bukkit.event.Event {
}
