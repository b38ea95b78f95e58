// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

/** Stand-in for the Bukkit API type of the same name. */
public interface Directional extends BlockData {
    BlockFace getFacing();

    void setFacing(BlockFace facing);
}
