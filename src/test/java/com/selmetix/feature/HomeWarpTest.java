/*
 * Tests of homes, warps and spawn run through commands on a Harness server, asserting on fragments
 * of the Chinese replies and on block coordinates after teleports. Homes have a warm-up of 60
 * ticks that a move cancels, and warps need an op to set. Another test creates entries in a
 * separately created world, restarts, saves new entries and reads the stored YAML. That checks the
 * earlier entries survive the rewrite.
 */
package com.selmetix.feature;

import com.selmetix.Harness;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Homes with warm-up, warps and spawn. */
class HomeWarpTest {

    /**
     * Every spot is at y -60, the standing height used throughout these tests.
     */
    private static void at(Player p, World w, double x, double z) {
        p.teleport(new Location(w, x, -60, z));
    }

    @Test
    void homesWithWarmup() throws Exception {
        try (Harness h = Harness.start()) {
            World w = h.server.getDefaultWorld();
            Player a = h.join("Alex", false);
            at(a, w, 40.5, 40.5);
            assertTrue(h.run(a, "/sethome base").contains("已设置家园"));
            at(a, w, 80.5, 80.5);
            h.run(a, "/sethome farm");
            String list = h.run(a, "/homes");
            assertTrue(list.contains("base") && list.contains("farm"), list);
            // A Chinese name is kept as it is; a name of symbols alone is refused.
            assertTrue(h.run(a, "/sethome !!!").contains("名称无效"));
            h.run(a, "/sethome 家");
            assertTrue(h.run(a, "/homes").contains("家"));

            at(a, w, 0.5, 0.5);
            // "3 秒" is 60 ticks at 20 ticks per second. After 59 ticks the player must still be at
            // block 0, and the 60th tick moves them to block 40 (40.5 floors to 40).
            assertTrue(h.run(a, "/home base").contains("3 秒后传送"));
            h.tick(59);
            assertEquals(0, a.getLocation().getBlockX(), "not before the warm-up ends");
            h.tick(1);
            assertEquals(40, a.getLocation().getBlockX());

            // moving during the warm-up cancels it
            at(a, w, 0.5, 0.5);
            h.run(a, "/home farm");
            // A 5-block move during the warm-up. After the full 60 ticks the player is still at
            // block 5, so the teleport was dropped.
            at(a, w, 5.5, 0.5);
            h.tick(60);
            assertEquals(5, a.getLocation().getBlockX());
            assertTrue(Harness.shown(a).contains("移动取消"));

            assertTrue(h.run(a, "/delhome farm").contains("已删除"));
            assertFalse(h.run(a, "/homes").contains("farm"));
            assertTrue(h.run(a, "/home farm").contains("找不到家园"));
        }
    }

    /** A home or warp in a world that is not loaded after a restart stays stored when another one is saved. */
    @Test
    void homeAndWarpInUnloadedWorldKeptAcrossRestart() throws Exception {
        // Not in try-with-resources: restart() gives the harness h2 that the try block closes.
        Harness h = Harness.start();
        Player a = h.join("Alex", true);
        at(a, new WorldCreator("mining").createWorld(), 10.5, 10.5);
        h.run(a, "/sethome mine");
        h.run(a, "/setwarp mine");
        try (Harness h2 = h.restart()) {
            Player a2 = h2.join("Alex", true);
            // Saving new entries rewrites the stores, which is where entries for the other world
            // could be lost.
            h2.run(a2, "/sethome base");
            h2.run(a2, "/setwarp hub");
            var store = h2.plugin.getCloudDataStore();
            // Homes are keyed <uuid>.<name>.world in the "homes" YAML, and warps
            // warps.<name>.world in "warps".
            assertEquals("mining", store.getYaml("homes").getString(a2.getUniqueId() + ".mine.world"));
            assertEquals("mining", store.getYaml("warps").getString("warps.mine.world"));
        }
    }

    @Test
    void warpsAndSpawn() throws Exception {
        try (Harness h = Harness.start()) {
            World w = h.server.getDefaultWorld();
            Player a = h.join("Alex", true);
            Player b = h.join("Bob", false);
            at(a, w, 30.5, -20.5);
            assertTrue(h.run(a, "/setwarp shop").contains("已设置传送点"));
            // Bob joined with false and is refused.
            assertTrue(h.run(b, "/setwarp mine").contains("没有权限"));

            assertTrue(h.run(b, "/warp").contains("shop"));
            h.run(b, "/warp shop");
            assertEquals(30, b.getLocation().getBlockX());
            // getBlockZ floors, so -20.5 gives -21.
            assertEquals(-21, b.getLocation().getBlockZ());

            h.run(b, "/spawn");
            // Only block X and Z are compared, not the height.
            assertEquals(w.getSpawnLocation().getBlockX(), b.getLocation().getBlockX());
            assertEquals(w.getSpawnLocation().getBlockZ(), b.getLocation().getBlockZ());

            assertTrue(h.run(a, "/delwarp shop").contains("已删除"));
            assertTrue(h.run(b, "/warp shop").contains("找不到传送点"));
        }
    }
}
