package org.bukkit.event.inventory;

/** Stand-in for the Bukkit API type of the same name. */
public abstract class InventoryEvent extends org.bukkit.event.Event {
}
