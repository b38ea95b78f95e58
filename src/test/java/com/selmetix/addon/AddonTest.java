/*
 * Drives the plug-in's add-on features end to end: each test starts a server through Harness with
 * config overrides, joins simulated players and runs chat commands with h.run. It then checks the
 * reply text, the world's blocks and armor stands, open inventories or economy balances. h.tick
 * advances server ticks so that delayed work such as teleports, timers and hologram spawning can
 * run. The two restart tests keep the first Harness outside try-with-resources and close only the
 * one that restart returns.
 */
package com.selmetix.addon;

import com.selmetix.Harness;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import static org.junit.jupiter.api.Assertions.*;

/** Block log, combat tag, player warps, backpacks, holograms, daily quests. */
class AddonTest {

    /**
     * Holograms are checked through this count, so 1 means exactly one armor stand carries that
     * line, and a stand left over from before a restart would make it 2.
     */
    private static long standNamed(World w, String part) {
        return w.getEntities().stream().filter(e -> e instanceof ArmorStand && e.getCustomName() != null
                && e.getCustomName().contains(part)).count();
    }

    @Test
    void blockLogInspectAndRollback() throws Exception {
        // World protection is off so Bob's breaks are allowed, and the log cap of 2 entries is
        // what the last check in this test depends on.
        try (Harness h = Harness.start("modules.worldprotect.enabled", false, "modules.blocklog.max-entries", 2)) {
            World w = h.server.getDefaultWorld();
            Player admin = h.join("Alex", true);
            Player bob = h.join("Bob", false);
            admin.teleport(new Location(w, 40.5, -60, 40.5));
            bob.teleport(new Location(w, 40.5, -60, 40.5));
            // The breaks are at y -61, the block under players standing at -60.
            assertTrue(Actions.breakBlock(bob, 43, -61, 43));
            assertTrue(Actions.breakBlock(bob, 44, -61, 43));
            String on = h.run(admin, "/co i");
            assertTrue(on.contains("查看模式已开启"), on);
            admin.received().clear();
            // With inspect mode on, using a block is expected to print that block's history rather
            // than act on it.
            Actions.use(admin, 43, -61, 43, false);
            String hist = Harness.shown(admin);
            assertTrue(hist.contains("Bob") && hist.contains("破坏") && hist.contains("grass_block"), hist);

            // The filters are user Bob, the last hour and radius 10 around the admin at (40, 40);
            // both breaks lie about 3 to 4 blocks away, so the reply must report 2 changes undone.
            assertTrue(h.run(admin, "/co rollback u:Bob t:1h r:10").contains("已回溯 2"));
            assertEquals(Material.GRASS_BLOCK, w.getBlockAt(43, -61, 43).getType());
            assertEquals(Material.GRASS_BLOCK, w.getBlockAt(44, -61, 43).getType());
            assertTrue(h.run(bob, "/co rollback").contains("没有权限"));

            // Past max-entries the oldest change is dropped.
            assertTrue(Actions.breakBlock(bob, 45, -61, 43));
            // Received messages are cleared first so that shown only sees the reply to this use.
            admin.received().clear();
            Actions.use(admin, 43, -61, 43, false);
            // The third break is a third entry against a cap of 2; the record for (43, 43) is the
            // oldest and is gone, so that spot reports no record.
            assertTrue(Harness.shown(admin).contains("此处没有记录"));
        }
    }

    @Test
    void combatTagBlocksSpawnUntilItEnds() throws Exception {
        // A one-second tag lets the test wait it out in real time.
        try (Harness h = Harness.start("modules.combattag.seconds", 1)) {
            World w = h.server.getDefaultWorld();
            Player a = h.join("Alex", false);
            Player b = h.join("Bob", false);
            b.teleport(new Location(w, 30.5, -60, 30.5));
            Actions.hit(a, b);
            assertTrue(Harness.shown(a).contains("战斗状态") && Harness.shown(b).contains("战斗状态"));
            // Both players were told they are in combat, and /spawn is refused while the tag
            // lasts, so Bob stays at x 30.
            assertTrue(h.run(b, "/spawn").contains("战斗中无法使用"));
            assertEquals(30, b.getLocation().getBlockX());
            // The tag is waited out in wall-clock time (1.1 s for a 1 s tag), and then 20 ticks
            // let the plug-in notice that it ended and announce it.
            Thread.sleep(1100);
            h.tick(20);
            assertTrue(Harness.shown(b).contains("脱离战斗"));
            h.run(b, "/spawn");
            // 100 ticks cover any teleport warm-up before the position is read.
            h.tick(100);
            assertNotEquals(30, b.getLocation().getBlockX(), "/spawn works once the tag ended");
        }
    }

    @Test
    void playerWarpSetAndVisit() throws Exception {
        try (Harness h = Harness.start()) {
            World w = h.server.getDefaultWorld();
            Player a = h.join("Alex", false);
            Player b = h.join("Bob", false);
            // The warp is saved at Alex's spot; block coordinates floor, so 20.5 gives 20 and
            // -12.5 gives -13, the values checked after the visit.
            a.teleport(new Location(w, 20.5, -60, -12.5));
            h.run(a, "/pwarp set shop");
            assertTrue(h.run(b, "/pwarp").contains("shop"));
            h.run(b, "/pwarp shop");
            h.tick(100);
            assertEquals(20, b.getLocation().getBlockX());
            assertEquals(-13, b.getLocation().getBlockZ());
        }
    }

    @Test
    void backpackKeptAcrossRestart() throws Exception {
        // This harness is not auto-closed because restart takes over from it; only h2 is closed.
        Harness h = Harness.start();
        Player a = h.join("Alex", false);
        h.run(a, "/bp");
        a.getOpenInventory().getTopInventory().setItem(0, new ItemStack(Material.DIAMOND, 3));
        // Closing the pack is expected to save the three diamonds.
        Actions.close(a);
        // The server stops while the pack is open again, with an emerald just put in.
        h.run(a, "/bp");
        // The emerald exists only in the still-open inventory at restart time, so the check for it
        // requires an open pack to be saved on shutdown.
        a.getOpenInventory().getTopInventory().setItem(1, new ItemStack(Material.EMERALD));
        try (Harness h2 = h.restart()) {
            Player a2 = h2.join("Alex", false);
            h2.run(a2, "/bp");
            ItemStack got = a2.getOpenInventory().getTopInventory().getItem(0);
            assertNotNull(got);
            assertEquals(Material.DIAMOND, got.getType());
            assertEquals(3, got.getAmount());
            assertEquals(Material.EMERALD, a2.getOpenInventory().getTopInventory().getItem(1).getType());
        }
    }

    @Test
    void backpackOpenByOwnerAndAdminIsOnePack() throws Exception {
        try (Harness h = Harness.start()) {
            Player owner = h.join("Alex", false);
            Player admin = h.join("Root", true);
            h.run(owner, "/bp");
            owner.getOpenInventory().getTopInventory().setItem(0, new ItemStack(Material.DIAMOND, 3));
            Actions.close(owner);
            h.run(owner, "/bp");
            // The admin opens Alex's pack while Alex still has it open.
            h.run(admin, "/bp open Alex");
            Inventory mine = owner.getOpenInventory().getTopInventory();
            mine.setItem(0, null);                    // the owner takes the diamonds out
            owner.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
            Actions.close(owner);
            Actions.close(admin);                     // the admin closes last
            // If the admin's view were a separate copy saved when it closed, the diamonds would
            // return and overwrite the owner's emptying; a null slot shows both views share one
            // pack.
            h.run(owner, "/bp");
            assertNull(owner.getOpenInventory().getTopInventory().getItem(0), "no copy of the diamonds comes back");
            Actions.close(owner);

            // Opened over the admin's own pack, the owner's pack takes the admin's edits.
            h.run(admin, "/bp");
            // Alex's pack is opened while the admin's own pack is open, and the emerald put in
            // slot 1 must end up in Alex's pack, not the admin's.
            h.run(admin, "/bp open Alex");
            admin.getOpenInventory().getTopInventory().setItem(1, new ItemStack(Material.EMERALD));
            Actions.close(admin);
            h.run(owner, "/bp");
            assertEquals(Material.EMERALD, owner.getOpenInventory().getTopInventory().getItem(1).getType());
        }
    }

    @Test
    void hologramCreateAddLineKeptAcrossRestart() throws Exception {
        Harness h = Harness.start();
        Player a = h.join("Alex", true);
        World w = a.getWorld();
        // The pipe splits the text into two lines, each shown by its own armor stand.
        assertTrue(h.run(a, "/holo create sign Hello|World").contains("已创建"));
        assertEquals(1, standNamed(w, "Hello"));
        assertEquals(1, standNamed(w, "World"));
        h.run(a, "/holo addline sign Third");
        assertEquals(1, standNamed(w, "Third"));
        try (Harness h2 = h.restart()) {
            Player a2 = h2.join("Alex", true);
            World w2 = a2.getWorld();
            // 40 ticks give the restored holograms time to be spawned after the restart.
            h2.tick(40);
            for (String line : new String[]{"Hello", "World", "Third"}) assertEquals(1, standNamed(w2, line), line);
            assertTrue(h2.run(a2, "/holo list").contains("sign"));
            // A player without the admin right is refused and no hologram appears.
            assertTrue(h2.run(h2.join("Bob", false), "/holo create bobs Nope").contains("没有权限"));
            assertEquals(0, standNamed(w2, "Nope"));
            assertFalse(h2.run(a2, "/holo list").contains("bobs"));
        }
    }

    @Test
    void dailyQuestProgressAndClaim() throws Exception {
        // World protection is off so the placing and breaking below are not refused.
        try (Harness h = Harness.start("modules.worldprotect.enabled", false)) {
            Player a = h.join("Alex", false);
            World w = a.getWorld();
            String before = h.run(a, "/quest");
            // A fresh day shows no progress, so some quest line reads 0 out of its target.
            assertTrue(before.contains("0/"), before);
            // Enough of every quest that play can drive here: place, break, mine and kill (outside
            // spawn protection, so whichever of them the day draws counts).
            a.teleport(new Location(w, 40.5, -60, 40.5));
            // 64 coal ore in hand feeds the 64 place-then-break rounds, each of which can count as
            // a place, a break and a mined ore.
            a.getInventory().setItemInMainHand(new ItemStack(Material.COAL_ORE, 64));
            for (int i = 0; i < 64; i++) {
                Actions.place(a, 42, -60, 42, Material.COAL_ORE);
                Actions.breakBlock(a, 42, -60, 42);
            }
            for (int i = 0; i < 15; i++) {
                LivingEntity z = (LivingEntity) w.spawnEntity(new Location(w, 41, -60, 41), EntityType.ZOMBIE);
                // Each of the 15 zombies is hit until it dies; the 500-hit cap keeps the loop
                // finite if one never does.
                for (int k = 0; k < 500 && !z.isDead(); k++) Actions.hit(a, z);
            }
            String shown = h.run(a, "/quest");
            int n = 1;
            while (n <= 3 && !lineOf(shown, "#" + n + " ").contains("可领取")) n++;
            assertTrue(n <= 3, shown);
            double money = h.plugin.getEconomyService().getBalance(a);
            assertTrue(h.run(a, "/quest claim " + n).contains("已领取"));
            // A claim pays 100, and a second claim of the same quest is refused.
            assertEquals(money + 100, h.plugin.getEconomyService().getBalance(a), 0.001);
            assertTrue(h.run(a, "/quest claim " + n).contains("该奖励已领取"));
            // A non-numeric quest number gets the usage text listing 1, 2 and 3.
            assertTrue(h.run(a, "/quest claim x").contains("/quest claim 1|2|3"));
        }
    }

    /**
     * Returns the first line containing key, or an empty string when none does, so a missing line
     * makes the caller's contains check false rather than throwing.
     */
    private static String lineOf(String text, String key) {
        for (String l : text.split("\n")) if (l.contains(key)) return l;
        return "";
    }
}
