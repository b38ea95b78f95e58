// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for the Bukkit API type of the same name: an armor stand with its display flags. */
public class ArmorStand extends LivingEntity {
    private boolean visible = true, basePlate = true, arms, small, marker, canTick = true;

    public ArmorStand(EntityType type, Location loc) { super(type, loc); }

    public void setVisible(boolean b) { visible = b; }
    public void setBasePlate(boolean b) { basePlate = b; }
    public void setArms(boolean b) { arms = b; }
    public void setSmall(boolean b) { small = b; }
    public void setMarker(boolean b) { marker = b; }
    public void setCanTick(boolean b) { canTick = b; }
}
