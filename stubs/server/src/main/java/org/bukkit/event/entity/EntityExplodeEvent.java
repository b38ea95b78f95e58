package org.bukkit.event.entity;

/** Stand-in for the Bukkit API type of the same name. */
public class EntityExplodeEvent extends EntityEvent implements org.bukkit.event.Cancellable {
}
