package org.bukkit.potion;

/** Stand-in for the Bukkit API type of the same name. */
public class PotionEffect {
}
