package org.bukkit.event.player;

/** Stand-in for the Bukkit API type of the same name. */
public class PlayerQuitEvent extends PlayerEvent {
}
