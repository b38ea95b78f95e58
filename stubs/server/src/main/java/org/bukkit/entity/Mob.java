// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for the Bukkit API type of the same name: a mob with a target. */
public class Mob extends LivingEntity {
    private LivingEntity target;

    public Mob(EntityType type, Location loc) { super(type, loc); }

    public void setTarget(LivingEntity t) { target = t; }
}
