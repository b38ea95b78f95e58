package org.bukkit.event;

/** Stand-in for the Bukkit API type of the same name. */
public abstract class Event {
}
