// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;

/** Stand-in for the Bukkit API type of the same name. */
public class CreatureSpawnEvent extends EntityEvent implements org.bukkit.event.Cancellable {
    private final SpawnReason spawnReason;
    private boolean cancel;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        super(spawnee);
        this.spawnReason = spawnReason;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }

    public Location getLocation() { return entity.getLocation(); }

    public SpawnReason getSpawnReason() { return spawnReason; }

    @Override public boolean isCancelled() { return cancel; }

    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }

    /** Stand-in for the Bukkit API type of the same name. */
    public enum SpawnReason { NATURAL, SPAWNER, SPAWNER_EGG, CUSTOM }
}
