// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;

/** Stand-in for the Bukkit API type of the same name. */
public abstract class BlockEvent extends org.bukkit.event.Event {
    protected Block block;

    public BlockEvent(Block theBlock) { this.block = theBlock; }

    public final Block getBlock() { return block; }
}
