/*
 * Drives the trade window and the AFK kick. Trades are opened with /trade or /jy and accepted.
 * Offers are made by shift-clicking raw slot 81, which is 54 window slots plus 27 main-inventory
 * slots, that is hotbar slot 0. Slots 45 and 53 are then clicked before the swap, while closing
 * the window or stopping the plugin returns offered items. The AFK test uses a one-minute timeout
 * and moves only one of two players.
 */
package com.selmetix.survival;

import com.selmetix.Harness;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import static com.selmetix.Harness.count;
import static org.junit.jupiter.api.Assertions.*;

/** Trade and AFK kick. */
class TradeAfkTest {
    /** Raw slot of hotbar slot 0 below a 54-slot window. */
    private static final int HAND = 81;

    @Test
    void tradeSwapsOffersWhenBothConfirm() throws Exception {
        try (Harness h = Harness.start()) {
            Player a = h.join("Alex", false), b = h.join("Bea", false);
            Actions.hold(a, Material.DIAMOND, 3);
            Actions.hold(b, Material.EMERALD, 5);
            assertTrue(h.run(a, "/trade Bea").contains("Bea"));
            assertTrue(Harness.shown(b).contains("Alex"));
            h.run(b, "/trade accept");
            // Shift-clicking moves each held stack into that player's offer; the clicks at 45 and
            // 53 must come from both sides before the swap.
            Actions.click(a, HAND, ClickType.SHIFT_LEFT);
            Actions.click(b, HAND, ClickType.SHIFT_LEFT);
            Actions.click(a, 45, ClickType.LEFT);
            Actions.click(b, 53, ClickType.LEFT);
            // Two ticks let the swap complete after both clicks.
            h.tick(2);
            assertEquals(5, count(a.getInventory(), Material.EMERALD));
            assertEquals(0, count(a.getInventory(), Material.DIAMOND));
            assertEquals(3, count(b.getInventory(), Material.DIAMOND));
            assertTrue(Harness.shown(b).contains("交易完成"));
        }
    }

    @Test
    void closedTradeGivesItemsBack() throws Exception {
        try (Harness h = Harness.start()) {
            Player a = h.join("Alex", false), b = h.join("Bea", false);
            Actions.hold(a, Material.DIAMOND, 3);
            // /jy opens the same trade request as /trade Bea does in the test above.
            h.run(a, "/jy Bea");
            h.run(b, "/trade accept");
            Actions.click(a, HAND, ClickType.SHIFT_LEFT);
            assertEquals(0, count(a.getInventory(), Material.DIAMOND));
            Actions.click(a, 45, ClickType.LEFT);
            // Bea closing her window ends the trade: Alex's 3 diamonds come back, none reach Bea,
            // Alex's 54-slot window is closed and he is told of the return.
            Actions.close(b);
            assertEquals(3, count(a.getInventory(), Material.DIAMOND));
            assertEquals(0, count(b.getInventory(), Material.DIAMOND));
            assertNotEquals(54, a.getOpenInventory().getTopInventory().getSize());
            assertTrue(Harness.shown(a).contains("退回"));
        }
    }

    @Test
    void openTradeGivesItemsBackWhenThePluginStops() throws Exception {
        // Not in try-with-resources, because h.close() is called with the offer still open and the
        // diamonds checked after it.
        Harness h = Harness.start();
        Player a = h.join("Alex", false), b = h.join("Bea", false);
        Actions.hold(a, Material.DIAMOND, 3);
        h.run(a, "/trade Bea");
        h.run(b, "/trade accept");
        Actions.click(a, HAND, ClickType.SHIFT_LEFT);
        h.close();
        assertEquals(3, count(a.getInventory(), Material.DIAMOND));
    }

    @Test
    void idlePlayerIsKicked() throws Exception {
        try (Harness h = Harness.start("modules.afk.timeout-minutes", 1)) {
            Player idle = h.join("Alex", false), busy = h.join("Bea", false);
            // After 40 s Bea moves; 25 s more leaves Alex idle for 65 s, past the one-minute
            // limit, while Bea is idle only 25 s.
            h.tick(20 * 40);
            Actions.move(busy, 3, -60, 3, null);
            h.tick(20 * 25);
            assertFalse(idle.isOnline());
            assertTrue(Harness.shown(idle).contains("挂机"));
            assertTrue(busy.isOnline());
        }
    }
}
