// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.Inventory;

/** Stand-in for the Bukkit API type of the same name: a brewing stand finishes a brew; the contents are those before it. */
public class BrewEvent extends BlockEvent implements org.bukkit.event.Cancellable {
    private final Inventory contents;
    private boolean cancel;

    public BrewEvent(Block brewer, Inventory contents) {
        super(brewer);
        this.contents = contents;
    }

    public Inventory getContents() { return contents; }

    @Override public boolean isCancelled() { return cancel; }

    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
