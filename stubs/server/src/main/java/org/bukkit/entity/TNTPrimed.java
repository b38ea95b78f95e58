// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for the Bukkit API type of the same name. */
public class TNTPrimed extends Entity {
    public TNTPrimed(EntityType type, Location loc) { super(type, loc); }
}
