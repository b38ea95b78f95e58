// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;

/** Stand-in for the Bukkit API type of the same name. */
public class BlockBurnEvent extends BlockEvent implements org.bukkit.event.Cancellable {
    private boolean cancel;

    public BlockBurnEvent(Block block) { super(block); }

    @Override public boolean isCancelled() { return cancel; }

    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
