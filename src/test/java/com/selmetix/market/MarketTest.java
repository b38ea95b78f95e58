/*
 * Lists a held stack on the market, buys it through the market window as another player, then
 * forces a second listing to expire. The expiry is forced by editing the stored market document
 * and reloading the manager, and the clock then advances. Balances are compared with values read
 * before any trade, with a 10 percent tax set.
 */
package com.selmetix.market;

import com.selmetix.Harness;
import com.selmetix.economy.EconomyService;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import static org.junit.jupiter.api.Assertions.*;

/** Sell the held item, buy it through the GUI, an expired listing returns to its seller. */
class MarketTest {

    @Test
    void sellBuyThroughGuiAndExpiry() throws Exception {
        // The 10 percent tax is taken from the seller's side of each sale.
        try (Harness h = Harness.start("modules.market.tax-percent", 10.0)) {
            Player a = h.join("Alex", false);
            Player b = h.join("Bob", false);
            EconomyService eco = h.plugin.getEconomyService();
            double a0 = eco.getBalance(a), b0 = eco.getBalance(b);

            Actions.hold(a, Material.DIAMOND, 5);
            // Selling lists the whole held stack of 5, which leaves the main hand empty.
            assertTrue(h.run(a, "/market sell 100").contains("已上架"));
            assertTrue(a.getInventory().getItemInMainHand().getType().isAir());

            h.run(b, "/market");
            assertEquals(Material.DIAMOND, b.getOpenInventory().getTopInventory().getItem(0).getType());
            Actions.click(b, 0, ClickType.LEFT);
            assertTrue(Harness.shown(b).contains("购买成功"));
            assertTrue(b.getInventory().contains(Material.DIAMOND, 5));
            assertEquals(b0 - 100, eco.getBalance(b));
            // The buyer pays the full 100, and the seller gets 100 minus the 10 percent tax, which
            // is 90.
            assertEquals(a0 + 90, eco.getBalance(a));
            assertTrue(Harness.shown(a).contains("已售出"));

            // a listing whose time ran out (stored with a past expiry) goes back to the seller's mail
            Actions.hold(a, Material.EMERALD, 3);
            h.run(a, "/market sell 20");
            MarketManager market = h.plugin.getMarketManager();
            YamlConfiguration doc = h.plugin.getCloudDataStore().getYaml("market");
            // Listing 2 is the emerald listing; its expiry is set just in the past in the stored
            // document, which is written back.
            doc.set("listings.2.expire", System.currentTimeMillis() - 1);
            h.plugin.getCloudDataStore().putYaml("market", doc);
            // load rereads the stored document, so the manager sees the changed expiry.
            market.load();
            a.received().clear();
            // After 1200 ticks the seller must have been told the listing expired, and no listing
            // may still be active.
            h.tick(1200);
            assertTrue(Harness.shown(a).contains("已过期"));
            assertTrue(market.allActive().isEmpty());
            // /market mail gives the expired stack back to the seller's inventory.
            h.run(a, "/market mail");
            assertTrue(a.getInventory().contains(Material.EMERALD, 3));
        }
    }
}
