/*
 * Runs the economy commands as joined players and checks the balances read back from
 * EconomyService. Each test opens its own harness in try-with-resources, so no server state
 * carries from one test to the next. Balances are read before any command runs, so every check is
 * a change from whatever starting amount the configuration gives.
 */
package com.selmetix.economy;

import com.selmetix.Harness;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** /pay and /eco; starter money on first join; /bal and /money complete names. */
class EconomyTest {

    @Test
    void payMovesMoneyAndEcoGives() throws Exception {
        try (Harness h = Harness.start()) {
            Player a = h.join("Alex", false);
            Player b = h.join("Bob", false);
            Player op = h.join("Ops", true);
            EconomyService eco = h.plugin.getEconomyService();
            // The starting balances are read instead of assumed, so the deltas below hold for any
            // configured starter amount.
            double a0 = eco.getBalance(a), b0 = eco.getBalance(b);

            assertTrue(h.run(a, "/pay Bob 300").contains("转账"));
            assertEquals(a0 - 300, eco.getBalance(a));
            assertEquals(b0 + 300, eco.getBalance(b));
            assertTrue(Harness.shown(b).contains("收到来自 Alex"));

            // One more than the original balance is always more than Alex holds after paying 300,
            // so the payment is refused and his balance stays unchanged.
            assertTrue(h.run(a, "/pay Bob " + (a0 + 1)).contains("余额不足"));
            assertEquals(a0 - 300, eco.getBalance(a));

            assertTrue(h.run(a, "/eco give Alex 50").contains("没有权限"));
            h.run(op, "/eco give Alex 500");
            // a0 - 300 + 500 = a0 + 200, which shows the refused non-admin give added nothing.
            assertEquals(a0 + 200, eco.getBalance(a));
            assertTrue(h.run(a, "/bal").contains(eco.format(a0 + 200)));
        }
    }

    @Test
    void starterMoneyPaidOnceOnFirstJoin() throws Exception {
        // The key/value pair passed to start overrides configuration; here it sets a starter
        // balance of 250.
        try (Harness h = Harness.start("modules.economy.starter-balance", 250.0)) {
            Player a = h.join("Alex", false);
            EconomyService eco = h.plugin.getEconomyService();
            assertEquals(250, eco.getBalance(a));
            h.server.quit(a);
            // Rejoining after quit must not pay the starter money a second time, so the balance
            // stays 250 rather than 500.
            assertEquals(250, eco.getBalance(h.join("Alex", false)));
        }
    }

    @Test
    void balAndMoneyCompletePlayerNames() throws Exception {
        try (Harness h = Harness.start()) {
            Player a = h.join("Alex", true);
            h.join("Bob", false);
            // Both labels must complete the same way: with Alex and Bob online, the prefix "Bo"
            // yields exactly Bob.
            for (String label : new String[]{"bal", "money"})
                assertEquals(java.util.List.of("Bob"), h.plugin.getCommand(label).tabComplete(a, label, new String[]{"Bo"}), label);
        }
    }
}
