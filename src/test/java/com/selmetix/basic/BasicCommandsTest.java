/*
 * Exercises the plug-in's basic player commands end to end through Harness: simulated players run
 * commands, and the tests check the replies, positions, inventories and economy balances. Delayed
 * effects such as teleport warm-ups are driven by h.tick. The random-teleport results come from a
 * background search, so those tests poll with await, which sleeps and ticks until the expected
 * message appears. The fee tests record a balance before the command and check that it is charged
 * or given back exactly.
 */
package com.selmetix.basic;

import com.selmetix.Harness;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** Teleports, sign-in and kits, private messages and /broadcast, sell/fly/hat; the RTP and /tpa fees returned. */
class BasicCommandsTest {

    /** Ticks until the async RTP search has handed its result back. */
    private static void await(Harness h, BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times, sleeping 10 ms and running one tick each time (about 2 s of
        // wall time), so the background search can finish and its result can be applied on a tick;
        // if the condition still fails, the test fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(10); h.tick(1); }
        assertTrue(done.getAsBoolean(), "timed out");
    }

    @Test
    void tpaBackAndRtp() throws Exception {
        try (Harness h = Harness.start()) {
            World w = h.server.getDefaultWorld();
            Player a = h.join("Alex", false);
            Player b = h.join("Bob", false);
            // Bob stands at x 20, so Alex's x after the accepted request shows whether he was
            // moved to Bob.
            b.teleport(new Location(w, 20.5, -60, 20.5));
            assertTrue(h.run(a, "/tpa Bob").contains("已向 Bob 发送"));
            assertTrue(Harness.shown(b).contains("Alex 请求传送到你身边"));
            h.run(b, "/tpaccept");
            h.tick(60);
            assertEquals(20, a.getLocation().getBlockX());
            // The request was used up by the first accept, so a second accept finds nothing
            // pending.
            assertTrue(h.run(b, "/tpaccept").contains("没有待处理"));

            // /back returns to the death point after respawning at spawn
            b.setHealth(0);
            b.spigot().respawn();
            assertEquals(0, b.getLocation().getBlockX());
            h.run(b, "/back");
            assertEquals(20, b.getLocation().getBlockX());
            assertEquals(20, b.getLocation().getBlockZ());

            h.run(a, "/rtp");
            await(h, () -> Harness.shown(a).contains("随机传送完成"));
            // The landing spot must lie within 3000 blocks on both axes and stand on a solid
            // block.
            assertTrue(Math.abs(a.getLocation().getX()) <= 3000 && Math.abs(a.getLocation().getZ()) <= 3000);
            assertTrue(w.getBlockAt(a.getLocation().add(0, -1, 0)).getType().isSolid());
            assertTrue(h.run(a, "/rtp").contains("冷却中"));
        }
    }

    /** A paid /tpa that the mover cancels during the warm-up, by walking off or by changing world, costs nothing. */
    @Test
    void paidTpaCancelledDuringWarmupIsRefunded() throws Exception {
        try (Harness h = Harness.start("modules.tpa.cost", 10.0)) {
            World w = h.server.getDefaultWorld();
            Player a = h.join("Alex", false);
            Player b = h.join("Bob", false);
            var eco = h.plugin.getEconomyService();
            double before = eco.getBalance(a);
            // Two rounds run: the first moves Alex within the same world and the second into a
            // newly created world, and each must cancel the teleport and refund the fee.
            for (World away : new World[]{w, new org.bukkit.WorldCreator("mining").createWorld()}) {
                h.run(a, "/tpa Bob");
                h.run(b, "/tpaccept");
                // The fee of 10 is taken when the request is accepted, before the warm-up ends.
                assertEquals(before - 10, eco.getBalance(a), 0.001);
                a.teleport(new Location(away, 30.5, -60, 30.5));
                h.tick(60);
                assertTrue(Harness.shown(a).contains("移动取消了传送"));
                assertEquals(before, eco.getBalance(a), 0.001);
                // Alex is put back at spawn so the next round starts from the same place.
                a.teleport(new Location(w, 0.5, -60, 0.5));
            }
        }
    }

    @Test
    void signinTwiceAndStarterKit() throws Exception {
        try (Harness h = Harness.start()) {
            Player a = h.join("Alex", false);
            var eco = h.plugin.getEconomyService();
            double before = eco.getBalance(a);
            assertTrue(h.run(a, "/signin").contains("签到成功"));
            // Signing in pays 100 once, and a second sign-in on the same day pays nothing.
            assertEquals(before + 100, eco.getBalance(a), 0.001);
            assertTrue(h.run(a, "/signin").contains("已经签到过了"));
            assertEquals(before + 100, eco.getBalance(a), 0.001);

            assertTrue(h.run(a, "/kit").contains("starter"));
            h.run(a, "/kit starter");
            assertTrue(a.getInventory().contains(Material.BREAD, 16));
            assertTrue(a.getInventory().contains(Material.WOODEN_SWORD));
            assertTrue(h.run(a, "/kit starter").contains("冷却中"));
            assertTrue(h.run(a, "/kit nope").contains("礼包不存在"));
        }
    }

    @Test
    void msgAndReply() throws Exception {
        try (Harness h = Harness.start()) {
            Player a = h.join("Alex", false);
            Player b = h.join("Bob", false);
            h.run(a, "/msg Bob meet at spawn");
            assertTrue(Harness.shown(b).contains("Alex → 我: meet at spawn"), Harness.shown(b));
            // Alex's messages are cleared so that the check sees only the reply.
            a.received().clear();
            h.run(b, "/r on my way");
            assertTrue(Harness.shown(a).contains("Bob → 我: on my way"), Harness.shown(a));
            assertTrue(h.run(a, "/msg Nobody hi").contains("不在线"));
        }
    }

    @Test
    void broadcastReachesEveryPlayer() throws Exception {
        try (Harness h = Harness.start()) {
            Player admin = h.join("Alex", true);
            Player b = h.join("Bob", false), c = h.join("Cid", false);
            h.run(admin, "/broadcast server restarts soon");
            for (Player p : List.of(admin, b, c)) assertTrue(Harness.shown(p).contains("[公告] server restarts soon"), Harness.shown(p));
            // Cid's messages are cleared so that the refused broadcast can be shown to have
            // reached nobody.
            c.received().clear();
            assertTrue(h.run(b, "/broadcast spam").contains("没有权限"));
            assertFalse(Harness.shown(c).contains("spam"));
        }
    }

    @Test
    void sellFlyHat() throws Exception {
        // At 25 per diamond, the 4 diamonds held sell for the 100 checked after the sale.
        try (Harness h = Harness.start("modules.sell.prices.DIAMOND", 25.0)) {
            Player a = h.join("Alex", true);
            Player b = h.join("Bob", false);
            var eco = h.plugin.getEconomyService();
            double before = eco.getBalance(b);
            Actions.hold(b, Material.DIAMOND, 4);
            assertTrue(h.run(b, "/sell hand").contains("回收 4"));
            assertEquals(before + 100, eco.getBalance(b), 0.001);
            // The sold stack leaves the hand empty, so a second sale asks the player to hold an
            // item.
            assertTrue(b.getInventory().getItemInMainHand().getType().isAir());
            assertTrue(h.run(b, "/sell hand").contains("请手持"));

            // Bob has no flight right and stays grounded, while admin Alex is given flight.
            assertTrue(h.run(b, "/fly").contains("没有飞行权限"));
            assertFalse(b.getAllowFlight());
            h.run(a, "/fly");
            assertTrue(a.getAllowFlight());

            Actions.hold(b, Material.GLASS, 1);
            h.run(b, "/hat");
            assertEquals(Material.GLASS, b.getInventory().getHelmet().getType());
        }
    }

    /** The fee is given back when the search finds no safe spot. */
    @Test
    void rtpFeeReturnedWhenNoSafeSpot() throws Exception {
        try (Harness h = Harness.start("modules.rtp.cost", 50.0)) {
            // The test relies on this world, built with a generator that overrides nothing,
            // offering no safe spot for the search.
            World voidWorld = new World("void", World.Environment.NORMAL, new ChunkGenerator() { }, 1L);
            h.server.addWorld(voidWorld);
            Player a = h.join("Alex", false);
            var eco = h.plugin.getEconomyService();
            double before = eco.getBalance(a);
            a.teleport(voidWorld.getSpawnLocation());
            h.run(a, "/rtp");
            await(h, () -> Harness.shown(a).contains("未找到安全位置"));
            // The 50 charged for /rtp is refunded when the search fails.
            assertEquals(before, eco.getBalance(a), 0.001);
        }
    }
}
