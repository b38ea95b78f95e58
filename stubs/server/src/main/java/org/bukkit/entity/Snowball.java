package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for the Bukkit API type of the same name. */
public class Snowball extends Projectile {
    public Snowball(EntityType type, Location loc) { super(type, loc); }
}
