package org.bukkit.event.inventory;

/** Stand-in for the Bukkit API type of the same name. */
public class InventoryMoveItemEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
}
