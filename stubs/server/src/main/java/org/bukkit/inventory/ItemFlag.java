package org.bukkit.inventory;

/** Stand-in for the Bukkit API type of the same name. */
public enum ItemFlag {
    HIDE_ENCHANTS
}
