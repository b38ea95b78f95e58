// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** Stand-in for the Bukkit API type of the same name: an entity kept in memory (location, flags, metadata). */
public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final int id = nextId();
    private final UUID uuid;
    private final EntityType type;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private String customName;
    private boolean customNameVisible, glowing, invulnerable, silent, persistent = true, gravity = true, onGround = true, removed;
    private float fallDistance;
    private int fireTicks;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    private org.bukkit.event.entity.EntityDamageEvent lastDamageCause;

    public org.bukkit.event.entity.EntityDamageEvent getLastDamageCause() { return lastDamageCause; }
    public void setLastDamageCause(org.bukkit.event.entity.EntityDamageEvent event) { lastDamageCause = event; }

    public Entity(EntityType type, Location loc) {
        this(type, loc, UUID.randomUUID());
    }

    Entity(EntityType type, Location loc, UUID id) {
        this.type = type;
        this.location = loc.clone();
        this.uuid = id;
    }

    /** Runtime: a fresh entity id. */
    public static int nextId() { return IDS.incrementAndGet(); }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    /**
     * With no custom name, this stub gives the enum constant's name, such as ZOMBIE; Bukkit gives
     * the type's display name, such as Zombie.
     */
    public String getName() { return customName != null ? customName : type.name(); }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public double getY() { return location.getY(); }

    /** Runtime: moves the entity without events (used by the runtime's move action). */
    public void setLocation(Location loc) {
        World old = location.getWorld();
        location = loc.clone();
        if (old != loc.getWorld() && !removed) {
            if (old != null) old.removeEntity(this);
            if (loc.getWorld() != null) loc.getWorld().addEntity(this);
        }
    }

    /** As on a server, an entity that carries passengers is not teleported. */
    public boolean teleport(Location loc) {
        if (removed || loc == null || !passengers.isEmpty()) return false;
        setLocation(loc);
        return true;
    }

    public boolean teleport(Entity target) { return teleport(target.getLocation()); }

    public double getHeight() { return type.height; }
    public double getWidth() { return type.width; }

    public BoundingBox getBoundingBox() {
        double w = getWidth() / 2;
        return new BoundingBox(location.getX() - w, location.getY(), location.getZ() - w,
                location.getX() + w, location.getY() + getHeight(), location.getZ() + w);
    }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        if (getWorld() == null) return out;
        for (Entity e : getWorld().getEntities()) {
            if (e == this || !e.isValid()) continue;
            Location o = e.location;
            double hw = (getWidth() + e.getWidth()) / 2;
            if (Math.abs(o.getX() - location.getX()) <= x + hw && Math.abs(o.getZ() - location.getZ()) <= z + hw
                    && o.getY() <= location.getY() + getHeight() + y && o.getY() + e.getHeight() >= location.getY() - y) out.add(e);
        }
        return out;
    }

    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); }
    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float d) { fallDistance = d; }
    /**
     * This stub only reports the stored flag, which starts true and changes only through
     * setOnGround; on a server the flag follows whether the entity actually rests on a block.
     */
    public boolean isOnGround() { return onGround; }
    /** Runtime: sets the on-ground state (the client's flag on a real server). */
    public void setOnGround(boolean b) { onGround = b; }
    public void setFireTicks(int t) { fireTicks = t; }

    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public void setCustomNameVisible(boolean b) { customNameVisible = b; }
    public void setGlowing(boolean b) { glowing = b; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean b) { invulnerable = b; }
    public void setSilent(boolean b) { silent = b; }
    public void setGravity(boolean b) { gravity = b; }
    public void setPersistent(boolean b) { persistent = b; }

    public Entity getVehicle() { return vehicle; }
    public boolean isInsideVehicle() { return vehicle != null; }

    public boolean addPassenger(Entity e) {
        if (e == this || passengers.contains(e)) return false;
        if (e.vehicle != null) e.vehicle.removePassenger(e);
        passengers.add(e);
        e.vehicle = this;
        return true;
    }

    public boolean removePassenger(Entity e) {
        if (!passengers.remove(e)) return false;
        e.vehicle = null;
        return true;
    }

    public boolean eject() {
        boolean had = !passengers.isEmpty();
        for (Entity p : new ArrayList<>(passengers)) removePassenger(p);
        return had;
    }

    public boolean isDead() { return removed; }
    public boolean isValid() { return !removed; }

    public void remove() {
        if (removed) return;
        removed = true;
        eject();
        if (vehicle != null) vehicle.removePassenger(this);
        if (getWorld() != null) getWorld().removeEntity(this);
    }

    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> list = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        list.add(value);
    }

    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    public boolean hasMetadata(String key) {
        List<MetadataValue> l = metadata.get(key);
        return l != null && !l.isEmpty();
    }
}
