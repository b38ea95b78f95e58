package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

/** Stand-in for the Bukkit API type of the same name. */
public interface Directional extends BlockData {
    BlockFace getFacing();

    void setFacing(BlockFace facing);
}
