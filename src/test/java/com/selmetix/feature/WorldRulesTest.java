/*
 * Checks the world rules in one running server: the welcome text, spawn protection, explosions
 * that leave blocks intact, and keeping the inventory on death. World protection is turned off so
 * that only these rules decide what gets placed.
 */
package com.selmetix.feature;

import com.selmetix.Harness;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import static org.junit.jupiter.api.Assertions.*;

/** FeatureListener world rules (spawn protection, explosions, keep inventory, welcome). */
class WorldRulesTest {

    @Test
    void worldRules() throws Exception {
        // The welcome template carries a colour code and a {player} placeholder, and the shown
        // text must hold the joining player's name.
        try (Harness h = Harness.start("modules.worldprotect.enabled", false, "modules.welcome.message", "&aHi {player}, welcome")) {
            World w = h.server.getDefaultWorld();
            Player b = h.join("Bob", false);
            assertTrue(Harness.shown(b).contains("Hi Bob, welcome"), Harness.shown(b));

            // spawn protection: radius 16 around the spawn, admins exempt
            assertFalse(Actions.place(b, 3, -60, 3, Material.STONE));
            // The refused placement leaves air and sends the player a spawn-protection message.
            assertEquals(Material.AIR, w.getBlockAt(3, -60, 3).getType());
            assertTrue(Harness.shown(b).contains("出生点保护"));
            assertTrue(Actions.place(b, 40, -60, 40, Material.STONE));
            Player a = h.join("Alex", true);
            // An admin may place inside the radius, at (4, 4).
            assertTrue(Actions.place(a, 4, -60, 4, Material.STONE));

            // a creeper blast keeps the blocks
            assertTrue(Actions.explode(new Location(w, 60, -60, 60), 3));
            // The grass under the blast point is still there.
            assertEquals(Material.GRASS_BLOCK, w.getBlockAt(60, -61, 60).getType());

            // keep inventory on death
            b.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
            // Setting health to 0 kills Bob, and the three diamonds remain in his inventory.
            b.setHealth(0);
            assertTrue(b.getInventory().contains(Material.DIAMOND, 3));
        }
    }
}
