/*
 * Selects a box with the portal wand, names it, sets its destination from where the player stands,
 * then walks into it. The steps must come in this order: the wand gives the selection tool, two
 * uses set the corners, create needs both corners, and dest reads the player's location at that
 * moment.
 */
package com.selmetix.portal;

import com.selmetix.Harness;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import static org.junit.jupiter.api.Assertions.*;

/** A portal picked with the wand; walking into it teleports to its destination. */
class PortalTest {

    @Test
    void wandCreateDestAndWalkIn() throws Exception {
        try (Harness h = Harness.start()) {
            World w = h.server.getDefaultWorld();
            Player alex = h.join("Alex", true);
            h.run(alex, "/portal wand");
            assertEquals(Material.BLAZE_ROD, alex.getInventory().getItemInMainHand().getType());
            // Two wand uses with different flags pick the corners 100,-60,100 and 101,-58,100 of
            // the portal box.
            Actions.use(alex, 100, -60, 100, true);
            Actions.use(alex, 101, -58, 100, false);
            assertTrue(h.run(alex, "/portal create gate").contains("已创建传送门"));
            alex.teleport(new Location(w, 300.5, -60, 300.5));
            assertTrue(h.run(alex, "/portal dest gate").contains("目标已设为"));

            alex.teleport(new Location(w, 98.5, -60, 100.5));
            // At x 99.3 Alex is still outside the box and stays put; at 100.1 he is inside and
            // lands at 300.5.
            Actions.move(alex, 99.3, -60, 100.5, null);
            assertEquals(99, alex.getLocation().getBlockX());
            Actions.move(alex, 100.1, -60, 100.5, null);
            assertEquals(300.5, alex.getLocation().getX(), 1e-6);
            assertEquals(300.5, alex.getLocation().getZ(), 1e-6);
        }
    }
}
