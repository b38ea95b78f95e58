/*
 * Checks the region commands. Two Actions.use calls with the axe, one with true and one with
 * false, pick the corners; //set fills the box between them, and //undo and //redo swap the
 * recorded blocks back and forth. A second test makes sure a box too big for an int is refused.
 */
package com.selmetix.we;

import com.selmetix.Harness;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import static org.junit.jupiter.api.Assertions.*;

/** //set, //undo, //redo, and a volume too large to count in an int. */
class WorldEditTest {

    /**
     * Corners (100,-61,100) and (102,-59,102) span 3 blocks on each axis, so //set fills 3*3*3 =
     * 27.
     */
    @Test
    void setUndoRedo() throws Exception {
        try (Harness h = Harness.start()) {
            World w = h.server.getDefaultWorld();
            Player alex = h.join("Alex", true);
            h.run(alex, "//wand");
            assertEquals(Material.WOODEN_AXE, alex.getInventory().getItemInMainHand().getType());
            Actions.use(alex, 100, -61, 100, true);
            Actions.use(alex, 102, -59, 102, false);
            assertTrue(h.run(alex, "//set stone").contains("已填充 27"));
            assertEquals(Material.STONE, w.getBlockAt(101, -60, 101).getType());
            assertTrue(h.run(alex, "//undo").contains("已撤销"));
            // One block started as air and the corner as grass, so undo must restore each block's
            // own old type.
            assertEquals(Material.AIR, w.getBlockAt(101, -60, 101).getType());
            assertEquals(Material.GRASS_BLOCK, w.getBlockAt(100, -61, 100).getType());
            assertTrue(h.run(alex, "//redo").contains("已重做"));
            assertEquals(Material.STONE, w.getBlockAt(101, -60, 101).getType());
            assertEquals(Material.STONE, w.getBlockAt(100, -61, 100).getType());
        }
    }

    @Test
    void hugeSelectionDoesNotWrapPastTheLimit() throws Exception {
        try (Harness h = Harness.start()) {
            Player alex = h.join("Alex", true);
            Actions.hold(alex, Material.WOODEN_AXE, 1);
            Actions.use(alex, -1600, -64, -1600, true);
            Actions.use(alex, 1600, 319, 1600, false);   // 3201*384*3201 blocks: an int wraps negative
            // 3201*384*3201 = 3,934,617,984, above Integer.MAX_VALUE; as an int it would read
            // -360,349,312, yet the reply must still be the too-large refusal.
            assertTrue(h.run(alex, "//set stone").contains("选区过大"));
        }
    }
}
