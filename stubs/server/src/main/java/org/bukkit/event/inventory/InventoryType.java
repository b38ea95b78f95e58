package org.bukkit.event.inventory;

/** Stand-in for the Bukkit API type of the same name (the kinds the stand-in inventories have, plus BREWING). */
public enum InventoryType { CHEST, PLAYER, HOPPER, BREWING }
