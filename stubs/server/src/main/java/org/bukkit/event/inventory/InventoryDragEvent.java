package org.bukkit.event.inventory;

/** Stand-in for the Bukkit API type of the same name. */
public class InventoryDragEvent extends InventoryEvent implements org.bukkit.event.Cancellable {
}
