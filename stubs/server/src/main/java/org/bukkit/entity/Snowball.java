package org.bukkit.entity;

/** Stand-in for the Bukkit API type of the same name. */
public class Snowball extends Projectile {
}
