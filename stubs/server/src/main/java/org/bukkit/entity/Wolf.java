// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for the Bukkit API type of the same name: a tameable wolf. */
public class Wolf extends Mob {
    private AnimalTamer owner;
    private boolean sitting;

    public Wolf(EntityType type, Location loc) { super(type, loc); }

    public AnimalTamer getOwner() { return owner; }
    public void setOwner(AnimalTamer t) { owner = t; }
    public void setSitting(boolean b) { sitting = b; }
}
