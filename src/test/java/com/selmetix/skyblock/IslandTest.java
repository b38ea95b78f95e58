/*
 * Checks that /is create builds the skyblock void world and island #0 at height 100 and moves the
 * player there. /is home brings the player back to it, and invite followed by accept puts a second
 * player on the same island. It also checks that the owner may build there and that create is
 * refused without funds. IslandManager's getIslandOf is what ties the two players to one island.
 */
package com.selmetix.skyblock;

import com.selmetix.Harness;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import static org.junit.jupiter.api.Assertions.*;

/** Skyblock islands, and an island that is not paid for. */
class IslandTest {

    @Test
    void createMakesVoidWorldAndIslandThenHomeAndInvite() throws Exception {
        try (Harness h = Harness.start()) {
            Player alex = h.join("Alex", false);
            Player bea = h.join("Bea", false);
            assertTrue(h.run(alex, "/is create").contains("空岛已创建"));
            World sky = Bukkit.getWorld("skyblock");
            assertNotNull(sky);
            assertEquals(Material.GRASS_BLOCK, sky.getBlockAt(0, 100, 0).getType());   // island #0 at height 100
            assertEquals(Material.CHEST, sky.getBlockAt(1, 101, 0).getType());
            assertEquals(Material.AIR, sky.getBlockAt(40, 100, 40).getType());         // void around it
            assertEquals(Material.AIR, sky.getBlockAt(40, -61, 40).getType());
            assertSame(sky, alex.getWorld());

            alex.teleport(h.server.getDefaultWorld().getSpawnLocation());
            assertTrue(h.run(alex, "/is home").contains("已传送到空岛"));
            assertSame(sky, alex.getWorld());

            assertTrue(h.run(alex, "/is invite Bea").contains("已邀请"));
            assertTrue(h.run(bea, "/is accept").contains("已加入"));
            IslandManager im = h.plugin.getIslandManager();
            // After Bea accepts, both players' island lookups return equal values, and she is
            // moved into the sky world.
            assertEquals(im.getIslandOf(alex.getUniqueId()), im.getIslandOf(bea.getUniqueId()));
            assertSame(sky, bea.getWorld());
        }
    }

    @Test
    void ownerBuildsOnTheFirstIslandAtTheSkyWorldSpawn() throws Exception {
        try (Harness h = Harness.start()) {
            Player alex = h.join("Alex", false);
            h.run(alex, "/is create");
            World sky = Bukkit.getWorld("skyblock");
            // Placing at 2,101,2 and breaking the grass at 0,100,0 are both allowed to the owner
            // on island #0 at the world's spawn.
            assertTrue(Actions.place(alex, 2, 101, 2, Material.DIRT));
            assertTrue(Actions.breakBlock(alex, 0, 100, 0));
            assertEquals(Material.AIR, sky.getBlockAt(0, 100, 0).getType());
        }
    }

    @Test
    void createRefusedWhenThePlayerCannotPay() throws Exception {
        try (Harness h = Harness.start("modules.skyblock.economy-enabled", true, "modules.skyblock.create-cost", 5000.0)) {
            Player alex = h.join("Alex", false);
            // A cost of 5000 is more than the 1000 starting balance, so create replies with the
            // insufficient-balance text, records no island and charges nothing.
            assertTrue(h.run(alex, "/is create").contains("余额不足"));
            assertNull(h.plugin.getIslandManager().getIslandOf(alex.getUniqueId()));
            assertEquals(1000.0, h.plugin.getEconomyService().getBalance(alex), 1e-6);
        }
    }
}
