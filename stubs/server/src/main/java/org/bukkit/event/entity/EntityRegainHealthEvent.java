// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Stand-in for the Bukkit API type of the same name. */
public class EntityRegainHealthEvent extends EntityEvent implements org.bukkit.event.Cancellable {
    private final double amount;
    private final RegainReason regainReason;
    private boolean cancel;

    public EntityRegainHealthEvent(Entity entity, double amount, RegainReason regainReason) {
        super(entity);
        this.amount = amount;
        this.regainReason = regainReason;
    }

    public double getAmount() { return amount; }

    public RegainReason getRegainReason() { return regainReason; }

    @Override public boolean isCancelled() { return cancel; }

    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }

    /** Stand-in for the Bukkit API type of the same name. */
    public enum RegainReason { REGEN, SATIATED, EATING, MAGIC, MAGIC_REGEN, CUSTOM }
}
