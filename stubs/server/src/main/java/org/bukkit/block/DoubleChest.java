package org.bukkit.block;

/** Stand-in for the Bukkit API type of the same name. */
public class DoubleChest implements org.bukkit.inventory.InventoryHolder {
}
