// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

/** Stand-in for the Bukkit API type of the same name. */
public interface BlockStateMeta extends ItemMeta {
    boolean hasBlockState();
    BlockState getBlockState();
    void setBlockState(BlockState state);
}
