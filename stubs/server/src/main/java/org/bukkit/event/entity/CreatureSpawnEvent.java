package org.bukkit.event.entity;

/** Stand-in for the Bukkit API type of the same name. */
public class CreatureSpawnEvent extends EntityEvent implements org.bukkit.event.Cancellable {
}
