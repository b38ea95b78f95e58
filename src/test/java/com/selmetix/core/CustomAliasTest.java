/*
 * Tests aliases set under modules.commands.<name>. An alias runs its bundled command, and a
 * handler that branches on the command name takes the right branch. An alias changed at run time
 * is bound on /selmetix reload while the old one is removed, and an alias that shares a name with
 * a server command leaves that command in place.
 */
package com.selmetix.core;

import com.selmetix.Harness;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A configured alias runs its command and is rebound on reload; handlers that choose by command name get the bundled one. */
class CustomAliasTest {

    @Test
    void aliasRunsItsCommand() throws Exception {
        try (Harness h = Harness.start("modules.commands.spawn", "hub")) {
            Player a = h.join("Alex", true);
            a.teleport(new Location(h.server.getDefaultWorld(), 50.5, -60, 50.5));
            // The alias hub runs spawn. The 200 ticks allow for any teleport delay, and the player
            // ends at block x 0.
            h.run(a, "/hub");
            h.tick(200);
            assertEquals(0, a.getLocation().getBlockX(), Harness.shown(a));
        }
    }

    @Test
    void aliasOfNameDispatchedHandlerReachesItsBranch() throws Exception {
        try (Harness h = Harness.start("modules.commands.heal", "回血")) {
            Player a = h.join("Alex", true);
            // Health is lowered to 5 so a heal can be seen reaching the maximum.
            a.setHealth(5);
            h.run(a, "/回血");
            assertEquals(a.getMaxHealth(), a.getHealth(), Harness.shown(a));
        }
    }

    @Test
    void aliasSetAtRunTimeIsBoundOnReload() throws Exception {
        try (Harness h = Harness.start("modules.commands.heal", "回血")) {
            Player a = h.join("Alex", true);
            h.plugin.getConfig().set("modules.commands.heal", "patchup");
            // Saved before reload so the reload reads "patchup" as the new alias.
            h.plugin.saveConfig();
            h.run(a, "/selmetix reload");
            a.setHealth(5);
            h.run(a, "/patchup");
            assertEquals(a.getMaxHealth(), a.getHealth(), Harness.shown(a));
            // The old alias is unbound after the reload.
            assertTrue(h.run(a, "/回血").contains("Unknown command"));
        }
    }

    @Test
    void aliasNamedLikeTheServersCommandLeavesItBoundOnReload() throws Exception {
        try (Harness h = Harness.start("modules.commands.heal", "restart")) {
            Player a = h.join("Alex", true);
            // The server's restart command, taken before the reload, must be the same object
            // afterwards.
            var restart = h.server.getCommandMap().getCommand("restart");
            h.run(a, "/selmetix reload");
            assertSame(restart, h.server.getCommandMap().getCommand("restart"));
        }
    }
}
