// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for the Bukkit API type of the same name. */
public class Wither extends Monster {
    public Wither(EntityType type, Location loc) { super(type, loc); }
}
