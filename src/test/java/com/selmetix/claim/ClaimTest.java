/*
 * Tests land claims made with the golden shovel and with /claim <radius>. It checks the per-block
 * charge against the economy balance, protection against players who are not trusted, /trust, the
 * minimum area, the automatic claim on a first chest, and the refund to the owner when an admin
 * abandons the claim.
 */
package com.selmetix.claim;

import com.selmetix.Harness;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import static org.junit.jupiter.api.Assertions.*;

/** Land claims. */
class ClaimTest {

    private static double balance(Harness h, Player p) {
        return h.plugin.getEconomyService().getBalance(p);
    }

    @Test
    void toolAndRadiusClaimsKeepStrangersOutUntilTrusted() throws Exception {
        // Charges 1.0 per claimed block, so each balance change equals the claim's area.
        try (Harness h = Harness.start("modules.landclaim.price-per-block", 1.0)) {
            World w = h.server.getDefaultWorld();
            Player alex = h.join("Alex", false);
            Player bea = h.join("Bea", false);

            assertTrue(h.run(alex, "/claim").contains("圈地工具"));
            assertEquals(Material.GOLDEN_SHOVEL, alex.getInventory().getItemInMainHand().getType());
            // The two uses at opposite corners span 100..109 inclusive on both axes, which is 10
            // blocks each way.
            Actions.use(alex, 100, -61, 100, true);
            Actions.use(alex, 109, -61, 109, false);
            assertTrue(Harness.shown(alex).contains("圈地成功"), Harness.shown(alex));
            // 1000 starting balance minus 100 blocks gives 900.
            assertEquals(900.0, balance(h, alex), 1e-6);               // 10x10 blocks at 1.0

            alex.teleport(new Location(w, 200.5, -60, 200.5));
            // Radius 5 gives 2*5+1 = 11 blocks per side, 121 blocks, so the balance drops from 900
            // to 779.
            assertTrue(h.run(alex, "/claim 5").contains("圈地成功"));
            assertEquals(779.0, balance(h, alex), 1e-6);               // 11x11 blocks
            assertEquals(2, h.plugin.getClaimManager().claimsOf(alex.getUniqueId()).size());

            // Bea is not trusted, so her break inside the first claim is refused and the grass
            // stays.
            assertFalse(Actions.breakBlock(bea, 105, -61, 105));
            assertEquals(Material.GRASS_BLOCK, w.getBlockAt(105, -61, 105).getType());
            // Moves Alex inside the first claim, because /trust acts on the claim at his location.
            alex.teleport(new Location(w, 105.5, -60, 105.5));
            assertTrue(h.run(alex, "/trust Bea").contains("BUILD"));
            assertTrue(Actions.breakBlock(bea, 105, -61, 105));
            assertEquals(Material.AIR, w.getBlockAt(105, -61, 105).getType());
        }
    }

    @Test
    void tooSmallClaimIsRefusedAndCostsNothing() throws Exception {
        try (Harness h = Harness.start()) {
            Player alex = h.join("Alex", false);
            alex.teleport(new Location(h.server.getDefaultWorld(), 200.5, -60, 200.5));
            // Radius 4 gives 2*4+1 = 9 per side.
            assertTrue(h.run(alex, "/claim 4").contains("面积过小"));  // 9x9 = 81 < min-area 100
            assertTrue(h.plugin.getClaimManager().claimsOf(alex.getUniqueId()).isEmpty());
            // A refused claim leaves the starting balance of 1000 untouched.
            assertEquals(1000.0, balance(h, alex), 1e-6);
        }
    }

    @Test
    void firstChestMakesAStarterClaim() throws Exception {
        // World protection is off so placing the chest is not refused for an unrelated reason.
        try (Harness h = Harness.start("modules.worldprotect.enabled", false)) {
            Player bea = h.join("Bea", false);
            Actions.hold(bea, Material.CHEST, 1);
            assertTrue(Actions.place(bea, 300, -60, 300, Material.CHEST), Harness.shown(bea));
            assertTrue(Harness.shown(bea).contains("自动创建"), Harness.shown(bea));
            Claim c = h.plugin.getClaimManager().getClaimAt(new Location(h.server.getDefaultWorld(), 300, -60, 300));
            assertNotNull(c);
            assertEquals(bea.getUniqueId(), c.getOwner());
            // The automatic claim covers 100 blocks and belongs to the player who placed the
            // chest.
            assertEquals(100, c.area());
        }
    }

    @Test
    void adminAbandonRefundsTheOwner() throws Exception {
        try (Harness h = Harness.start("modules.landclaim.price-per-block", 1.0)) {
            Player admin = h.join("Alex", true);
            Player bea = h.join("Bea", false);
            bea.teleport(new Location(h.server.getDefaultWorld(), 200.5, -60, 200.5));
            // Radius 5 costs 121 at 1.0 per block, leaving Bea with 879.
            assertTrue(h.run(bea, "/claim 5").contains("圈地成功"));
            assertEquals(879.0, balance(h, bea), 1e-6);
            // The admin stands inside Bea's claim, because /abandonclaim acts on the claim at his
            // location.
            admin.teleport(new Location(h.server.getDefaultWorld(), 200.5, -60, 200.5));
            assertTrue(h.run(admin, "/abandonclaim").contains("已放弃领地"));
            // The full 121 goes back to the owner, and the admin's own balance does not change.
            assertEquals(1000.0, balance(h, bea), 1e-6);
            assertEquals(1000.0, balance(h, admin), 1e-6);
        }
    }
}
