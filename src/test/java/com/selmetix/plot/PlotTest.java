/*
 * Checks plot claiming, teleporting home, and build refusal for strangers on a grid where each
 * cell is 49 blocks and each plot 42. It also checks that an admin deleting a paid plot refunds
 * its owner. Players are teleported to fixed coordinates, so every expectation follows from that
 * grid.
 */
package com.selmetix.plot;

import com.selmetix.Harness;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import static org.junit.jupiter.api.Assertions.*;

/** Plots and the /plot delete refund. World protection is off so only the plot rules act. */
class PlotTest {

    @Test
    void claimHomeAndStrangerRefused() throws Exception {
        try (Harness h = Harness.start("modules.worldprotect.enabled", false)) {
            World w = h.server.getDefaultWorld();
            Player alex = h.join("Alex", false);
            Player bea = h.join("Bea", false);
            alex.teleport(new Location(w, 110.5, -60, 110.5));         // plot 2;2 (cell 49, size 42)
            assertTrue(h.run(alex, "/plot claim").contains("成功认领地皮 2;2"));

            alex.teleport(new Location(w, 300.5, -60, 300.5));
            assertTrue(h.run(alex, "/plot home").contains("已传送"));
            // Home lands at 119.5: plot 2;2 starts at 2 × 49 = 98, and 98 + 42/2 = 119, plus half
            // a block.
            assertEquals(119.5, alex.getLocation().getX(), 1e-6);
            assertEquals(119.5, alex.getLocation().getZ(), 1e-6);
            assertEquals(-60, alex.getLocation().getBlockY());

            // Bea is refused at 115, inside Alex's plot; the grass stays and she is shown a plot
            // message, while Alex may break the next block.
            assertFalse(Actions.breakBlock(bea, 115, -61, 115));
            assertEquals(Material.GRASS_BLOCK, w.getBlockAt(115, -61, 115).getType());
            assertTrue(Harness.shown(bea).contains("地皮"));
            assertTrue(Actions.breakBlock(alex, 116, -61, 116));
        }
    }

    @Test
    void adminDeleteRefundsTheOwner() throws Exception {
        try (Harness h = Harness.start("modules.worldprotect.enabled", false,
                "modules.plots.economy-enabled", true, "modules.plots.price", 100.0)) {
            Location plot = new Location(h.server.getDefaultWorld(), 110.5, -60, 110.5);
            Player admin = h.join("Alex", true);
            Player bea = h.join("Bea", false);
            bea.teleport(plot);
            assertTrue(h.run(bea, "/plot claim").contains("成功认领地皮"));
            // A starting 1000 minus the price of 100 leaves 900 after the claim.
            assertEquals(900.0, h.plugin.getEconomyService().getBalance(bea), 1e-6);
            admin.teleport(plot);
            assertTrue(h.run(admin, "/plot delete").contains("已强制删除"));
            // The delete refunds all 100 to Bea, and the admin's own 1000 is not charged.
            assertEquals(1000.0, h.plugin.getEconomyService().getBalance(bea), 1e-6);
            assertEquals(1000.0, h.plugin.getEconomyService().getBalance(admin), 1e-6);
        }
    }
}
