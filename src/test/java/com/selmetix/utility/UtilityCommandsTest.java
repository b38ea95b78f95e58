/*
 * Exercises the plug-in's utility commands end to end: each test starts a server with
 * Harness.start, sometimes overriding one config key, joins players and runs commands with h.run.
 * It then checks both the reply text and the state left in the world, the players or the
 * scoreboard. The boolean given to h.join decides whether that player may use admin commands, as
 * Bob's refusals show.
 */
package com.selmetix.utility;

import com.selmetix.Harness;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Objective;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import static org.junit.jupiter.api.Assertions.*;

/** Clear-lag, chest locks, admin utilities, sidebar. */
class UtilityCommandsTest {

    /**
     * Two stacks are dropped far apart (x 5 and x 50), so both must be found. The count is read
     * after Bob's refused run to show the refusal removed nothing. The last check shows the clear
     * leaves the online player alone.
     */
    @Test
    void clearlagRemovesDroppedItems() throws Exception {
        try (Harness h = Harness.start()) {
            World w = h.server.getDefaultWorld();
            Player a = h.join("Alex", true);
            Player b = h.join("Bob", false);
            w.dropItemNaturally(new Location(w, 5, -60, 5), new ItemStack(Material.DIRT, 3));
            w.dropItemNaturally(new Location(w, 50, -60, 9), new ItemStack(Material.STONE, 1));
            assertTrue(h.run(b, "/clearlag").contains("没有权限"));
            assertEquals(2, w.getEntitiesByClass(Item.class).size());
            assertTrue(h.run(a, "/clearlag").contains("已清理 2"));
            assertTrue(w.getEntitiesByClass(Item.class).isEmpty());
            assertTrue(b.isOnline());
        }
    }

    @Test
    void lockedChestKeepsStrangersOut() throws Exception {
        // Protection is off so that only the lock governs what Bob may do to the chest; with it
        // on, a non-admin's break would be refused anyway.
        try (Harness h = Harness.start("modules.worldprotect.enabled", false)) {
            World w = h.server.getDefaultWorld();
            Player a = h.join("Alex", false);
            Player b = h.join("Bob", false);
            w.getBlockAt(40, -60, 42).setType(Material.CHEST);
            a.teleport(new Location(w, 40.5, -60, 40.5, 0f, 30f)); // facing south, looking down at the chest
            // Harness.shown(a) is the failure message, so a failed /lock prints what Alex was
            // told.
            assertTrue(h.run(a, "/lock").contains("已上锁"), Harness.shown(a));

            // use and breakBlock return whether the action went through, so false means Bob was
            // refused.
            assertFalse(Actions.use(b, 40, -60, 42, false));
            assertTrue(Harness.shown(b).contains("已上锁"));
            assertFalse(Actions.breakBlock(b, 40, -60, 42));
            assertEquals(Material.CHEST, w.getBlockAt(40, -60, 42).getType());

            assertTrue(Actions.use(a, 40, -60, 42, false));

            w.getBlockAt(39, -60, 42).setType(Material.CHEST);
            assertFalse(Actions.use(b, 40, -60, 42, false), "the locked chest is now the right half of a double chest");
            assertTrue(Actions.breakBlock(a, 40, -60, 42));
            assertFalse(Actions.use(b, 39, -60, 42, false), "the half left standing keeps the lock");
        }
    }

    @Test
    void healGodVanishInvseeTime() throws Exception {
        try (Harness h = Harness.start()) {
            World w = h.server.getDefaultWorld();
            Player a = h.join("Alex", true);
            Player b = h.join("Bob", false);
            a.setHealth(5);
            h.run(a, "/heal");
            // Max health is read back after /heal, so the god-mode check compares against the
            // exact healed value.
            double full = a.getHealth();
            assertTrue(full >= 20, "healed to max health");

            assertTrue(h.run(b, "/god").contains("没有权限"));
            h.run(a, "/god");
            // Bob's hit lands while god mode is on, so Alex's health must stay where /heal left
            // it.
            Actions.hit(b, a);
            assertEquals(full, a.getHealth(), 0.001);

            h.run(a, "/vanish");
            assertFalse(b.canSee(a));
            h.run(a, "/vanish");
            assertTrue(b.canSee(a));

            h.run(a, "/invsee Bob");
            // assertSame requires Bob's own inventory object as the open top inventory, not a
            // copy.
            assertSame(b.getInventory(), a.getOpenInventory().getTopInventory());

            h.run(a, "/time night");
            assertEquals(13000, w.getTime());
        }
    }

    /**
     * The override sets two sidebar templates. After 20 ticks Alex's scoreboard must carry the
     * selmetix objective, with & turned into §, {player} filled with Alex and {online} with the 2
     * joined players.
     */
    @Test
    void sidebarShowsItsLines() throws Exception {
        try (Harness h = Harness.start("modules.scoreboard.lines", java.util.List.of("&7Name {player}", "&7Online {online}"))) {
            Player a = h.join("Alex", false);
            h.join("Bob", false);
            h.tick(20);
            Objective obj = a.getScoreboard().getObjective("selmetix");
            assertNotNull(obj);
            var entries = a.getScoreboard().getEntries();
            assertTrue(entries.contains("§7Name Alex"), entries.toString());
            assertTrue(entries.contains("§7Online 2"), entries.toString());
        }
    }
}
