// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/** Stand-in for the Bukkit API type of the same name. */
public class EntityExplodeEvent extends EntityEvent implements org.bukkit.event.Cancellable {
    private final Location location;
    private final List<Block> blocks;
    private boolean cancel;

    /**
     * yield is dropped here, while Bukkit keeps it for getYield and setYield.
     */
    public EntityExplodeEvent(Entity what, Location location, List<Block> blocks, float yield) {
        super(what);
        this.location = location;
        this.blocks = blocks;
    }

    public List<Block> blockList() { return blocks; }

    public Location getLocation() { return location; }

    @Override public boolean isCancelled() { return cancel; }

    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
