package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for the Bukkit API type of the same name: an armor stand with its display flags. */
public class ArmorStand extends LivingEntity {
    private boolean visible = true, basePlate = true, arms, small, marker, canTick = true;

    public ArmorStand(EntityType type, Location loc) { super(type, loc); }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean b) { visible = b; }
    public boolean hasBasePlate() { return basePlate; }
    public void setBasePlate(boolean b) { basePlate = b; }
    public boolean hasArms() { return arms; }
    public void setArms(boolean b) { arms = b; }
    public boolean isSmall() { return small; }
    public void setSmall(boolean b) { small = b; }
    public boolean isMarker() { return marker; }
    public void setMarker(boolean b) { marker = b; }
    public boolean canTick() { return canTick; }
    public void setCanTick(boolean b) { canTick = b; }
}
