// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;

/** Stand-in for the Bukkit API type of the same name. */
public class FoodLevelChangeEvent extends EntityEvent implements org.bukkit.event.Cancellable {
    private final int level;
    private boolean cancel;

    public FoodLevelChangeEvent(HumanEntity what, int level) {
        super(what);
        this.level = level;
    }

    @Override public HumanEntity getEntity() { return (HumanEntity) entity; }

    public int getFoodLevel() { return level; }

    @Override public boolean isCancelled() { return cancel; }

    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
