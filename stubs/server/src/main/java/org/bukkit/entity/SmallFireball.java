// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Vector;

/** Stand-in for the Bukkit API type of the same name: a fireball flying in a direction. */
public class SmallFireball extends Projectile {
    private Vector direction = new Vector(0, 0, 0);

    public SmallFireball(EntityType type, Location loc) { super(type, loc); }

    public Vector getDirection() { return direction.clone(); }
    public void setDirection(Vector d) { direction = d.clone(); setVelocity(d); }
}
