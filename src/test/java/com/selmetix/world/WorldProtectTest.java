/*
 * With the default config, world protection is on: a non-admin's break at (100,-61,100), where no
 * claim exists, is refused with a world-protection message and the grass survives, while the
 * admin's break removes the block.
 */
package com.selmetix.world;

import com.selmetix.Harness;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import static org.junit.jupiter.api.Assertions.*;

/** World protection on (the shipped config). */
class WorldProtectTest {

    @Test
    void nonAdminBreakOutsideClaimsRefusedAdminAllowed() throws Exception {
        try (Harness h = Harness.start()) {
            World w = h.server.getDefaultWorld();
            Player bea = h.join("Bea", false);
            Player admin = h.join("Alex", true);
            assertFalse(Actions.breakBlock(bea, 100, -61, 100));
            assertEquals(Material.GRASS_BLOCK, w.getBlockAt(100, -61, 100).getType());
            assertTrue(Harness.shown(bea).contains("世界保护"));
            assertTrue(Actions.breakBlock(admin, 100, -61, 100));
            assertEquals(Material.AIR, w.getBlockAt(100, -61, 100).getType());
        }
    }
}
