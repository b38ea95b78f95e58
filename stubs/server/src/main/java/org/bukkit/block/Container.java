package org.bukkit.block;

/** Stand-in for the Bukkit API type of the same name. */
public abstract class Container extends BlockState implements org.bukkit.inventory.InventoryHolder {
}
