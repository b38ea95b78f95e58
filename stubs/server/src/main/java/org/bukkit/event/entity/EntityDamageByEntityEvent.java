package org.bukkit.event.entity;

/** Stand-in for the Bukkit API type of the same name. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
}
