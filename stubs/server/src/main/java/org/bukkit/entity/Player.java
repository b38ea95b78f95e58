package org.bukkit.entity;

/** Stand-in for the Bukkit API type of the same name. */
public class Player extends HumanEntity implements org.bukkit.command.CommandSender, org.bukkit.OfflinePlayer, org.bukkit.inventory.InventoryHolder {
}
