// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/** Stand-in for the Bukkit API type of the same name. */
public class BlockIgniteEvent extends BlockEvent implements org.bukkit.event.Cancellable {
    private final IgniteCause cause;
    private boolean cancel;

    /**
     * ignitingEntity is dropped here, while Bukkit keeps it for getIgnitingEntity.
     */
    public BlockIgniteEvent(Block theBlock, IgniteCause cause, Entity ignitingEntity) {
        super(theBlock);
        this.cause = cause;
    }

    public IgniteCause getCause() { return cause; }

    @Override public boolean isCancelled() { return cancel; }

    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }

    /** Stand-in for the Bukkit API type of the same name. */
    public enum IgniteCause { LAVA, FLINT_AND_STEEL, SPREAD, LIGHTNING, FIREBALL, ENDER_CRYSTAL, EXPLOSION, ARROW }
}
