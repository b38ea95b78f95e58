package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for the Bukkit API type of the same name. */
public class TNTPrimed extends Entity {
    public TNTPrimed(EntityType type, Location loc) { super(type, loc); }
}
