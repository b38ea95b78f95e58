/*
 * Tests the login module with a licence key that the panel refuses. A new player cannot move or
 * use commands, registration fails with the panel's refusal, and an operator is exempt from all of
 * this.
 */
package com.selmetix.auth;

import com.selmetix.Harness;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import static org.junit.jupiter.api.Assertions.*;

/** Login (licensed): a new player is frozen and /register is refused by the panel; an admin passes. */
class AuthTest {

    @Test
    void newPlayerFrozenAndRegisterRefusedAdminPasses() throws Exception {
        try (Harness h = Harness.start("modules.auth.enabled", true, "cloud.license-key", "test-key-not-valid")) {
            Player b = h.join("Bob", false);
            Actions.move(b, 10.5, -60, 10.5, h.server.getDefaultWorld());
            // The move is undone: block X stays 0 instead of becoming 10.
            assertEquals(0, b.getLocation().getBlockX());
            String out = h.run(b, "/bal");
            assertTrue(out.contains("请先") && !out.contains("余额"), out);

            h.run(b, "/register secret123 secret123");
            // Polls up to 300 times, with a 10 ms sleep and one tick each, about three seconds,
            // until the panel's refusal arrives.
            for (int i = 0; i < 300 && !Harness.shown(b).contains("授权无效"); i++) { Thread.sleep(10); h.tick(1); }
            assertTrue(Harness.shown(b).contains("授权无效"));
            Actions.move(b, 10.5, -60, 10.5, h.server.getDefaultWorld());
            assertEquals(0, b.getLocation().getBlockX());

            Player op = h.join("Ops", true);
            Actions.move(op, 10.5, -60, 10.5, h.server.getDefaultWorld());
            assertEquals(10, op.getLocation().getBlockX());
            assertTrue(h.run(op, "/bal").contains("你的余额"));
        }
    }
}
