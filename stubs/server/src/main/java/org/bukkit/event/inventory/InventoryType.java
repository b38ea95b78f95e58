// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event.inventory;

/** Stand-in for the Bukkit API type of the same name (the kinds the stand-in inventories have, plus BREWING). */
public enum InventoryType { CHEST, PLAYER, HOPPER, BREWING }
