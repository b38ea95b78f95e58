package org.bukkit.enchantments;

/** Stand-in for the Bukkit API type of the same name. */
public class Enchantment {
}
