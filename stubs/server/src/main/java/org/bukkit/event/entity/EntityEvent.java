package org.bukkit.event.entity;

/** Stand-in for the Bukkit API type of the same name. */
public abstract class EntityEvent extends org.bukkit.event.Event {
}
