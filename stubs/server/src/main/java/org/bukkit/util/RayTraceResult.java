// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/** Stand-in for the Bukkit API type of the same name: where a block ray trace hit. */
public class RayTraceResult {
    private final Block hitBlock;
    private final BlockFace hitBlockFace;

    /**
     * hitPosition is neither checked nor kept here; Bukkit rejects a null one and returns it from
     * getHitPosition.
     */
    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
    }

    public Block getHitBlock() { return hitBlock; }

    public BlockFace getHitBlockFace() { return hitBlockFace; }
}
