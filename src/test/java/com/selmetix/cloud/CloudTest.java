/*
 * Tests the features that talk to the harness panel server, whose request log is read from
 * Harness.PANEL.requests(). Covered are the update notice, the licensed sync cycle and its hold on
 * the anti-cheat, data kept across a restart, the client-mod hello on selmetix:vac, the
 * selmetix:hud layout, and the claim portal push. Many effects happen on other threads, so await()
 * polls while ticking the server. LogCapture copies System.out so logger output can be searched.
 * packet and readString write and read the length-prefixed strings both channels use.
 */
package com.selmetix.cloud;

import com.selmetix.Harness;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** Update check, panel sync, data store, client-mod and HUD bridges, claim portal. */
class CloudTest {

    /**
     * A fixed 64-character value, passed as the fourth string of each hello packet.
     */
    private static final String SHA = "ab".repeat(32);

    /** Polls (ticking the server when given) until the condition holds, for at most 10 s. */
    private static void await(Harness h, BooleanSupplier cond) throws InterruptedException {
        // Polls at most 500 times with a 20 ms sleep, so about 10 s. Ticking lets scheduled tasks
        // advance; h is null when only log output is awaited.
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            if (h != null) h.tick(1);
            Thread.sleep(20);
        }
        // Checks once more after the loop so that a timeout fails the test.
        assertTrue(cond.getAsBoolean(), "timed out");
    }

    /** Panel stand-in requests since index from. */
    private static List<String> panelSince(int from) {
        List<String> all = Harness.PANEL.requests();
        // Clamps from to the list size, so an index past the end yields an empty list instead of
        // throwing.
        return all.subList(Math.min(from, all.size()), all.size());
    }

    /** The plug-in logger's output: the stand-in logger prints to System.out, which is teed here until close. */
    private static final class LogCapture implements AutoCloseable {
        /**
         * Kept both to forward every byte and to restore System.out on close.
         */
        private final PrintStream original = System.out;
        private final ByteArrayOutputStream copy = new ByteArrayOutputStream();

        LogCapture() {
            System.setOut(new PrintStream(new OutputStream() {
                // Writes each byte to the real stream and to the copy. The lock on copy keeps
                // writes from logger threads apart from text() reads.
                @Override public void write(int b) { original.write(b); synchronized (copy) { copy.write(b); } }
                @Override public void write(byte[] b, int off, int len) { original.write(b, off, len); synchronized (copy) { copy.write(b, off, len); } }
            }, true, StandardCharsets.UTF_8));
        }

        String text() { synchronized (copy) { return copy.toString(StandardCharsets.UTF_8); } }

        /**
         * Must run or later output stays teed. The tests open LogCapture before Harness, so the
         * harness closes first and its shutdown output is still captured.
         */
        @Override public void close() { System.setOut(original); }
    }

    /** A client plugin message: strings framed as VarInt length + UTF-8, as VacBridge/HudBridge read them. */
    private static byte[] packet(String... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String s : parts) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            int v = b.length;
            // VarInt encoding: 7 bits per byte, low bits first, high bit set while more bytes
            // follow. A length of 300 is written as 0xAC then 0x02.
            while ((v & ~0x7F) != 0) { out.write((v & 0x7F) | 0x80); v >>>= 7; }
            out.write(v);
            out.writeBytes(b);
        }
        return out.toByteArray();
    }

    private static String readString(DataInputStream in) throws Exception {
        int len = 0;
        // Reverses packet's prefix. For 0xAC then 0x02: the first byte adds 0x2C (44) and has its
        // high bit set, so reading continues; the second adds 2<<7 = 256, giving 300.
        for (int shift = 0; ; shift += 7) {
            byte b = in.readByte();
            len |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
        }
        byte[] bytes = new byte[len];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static List<byte[]> sentOn(Player p, String channel) {
        List<byte[]> out = new ArrayList<>();
        // Holds the player's message list lock while copying. Each entry is {channel, bytes}, and
        // only entries for the given channel are kept.
        synchronized (p.pluginMessages()) {
            for (Object[] m : p.pluginMessages()) if (channel.equals(m[0])) out.add((byte[]) m[1]);
        }
        return out;
    }

    @Test
    void updateCheckReportsTheNewerBuildOfThePanel() throws Exception {
        // The panel must report a different build than the local one, or no update notice would be
        // logged.
        assertNotEquals(Harness.PANEL_BUILD, CloudCrypto.BUILD_ID);
        try (LogCapture log = new LogCapture(); Harness h = Harness.start()) {
            // Only log output is awaited, so no harness is passed and no ticks run.
            await(null, () -> log.text().contains("最新构建"));
            String out = log.text();
            assertTrue(out.contains("检测到官网有新版"), out);
            assertTrue(out.contains("最新构建: " + Harness.PANEL_BUILD), out);
            assertTrue(out.contains("当前构建: " + CloudCrypto.BUILD_ID), out);
        }
    }

    @Test
    void licensedSyncIsRefusedAndTheAntiCheatStaysGated() throws Exception {
        try (Harness h = Harness.start("cloud.license-key", "test-key")) {
            World w = h.server.getDefaultWorld();
            Player p = h.join("Steve", false);
            int from = Harness.PANEL.requests().size();
            // 40 ticks reach the first sync cycle, whose panel calls are then awaited.
            h.tick(40);                                                  // first sync cycle
            await(h, () -> panelSince(from).contains("POST /heartbeat.php"));
            assertTrue(panelSince(from).containsAll(List.of("GET /sync.php", "GET /vac_server_pack.php")));
            CloudClient cloud = h.plugin.getCloudClient();
            assertTrue(cloud.enabled());
            // The cloud is on because a key is set, yet the panel refuses the licensed sync, so
            // the anti-cheat does not become ready.
            assertFalse(cloud.isAcReady());

            // ready() is not used here, so the real clock has to pass the 3 s join window.
            Thread.sleep(3100);                                          // checks skip the first 3 s after joining
            // A 6-block move is not set back, since the checks are held back while the cloud is
            // not ready.
            Actions.move(p, 6.5, -60, 0.5, w);
            assertEquals(6, p.getLocation().getBlockX(), "no check runs while the cloud is not ready");
            assertTrue(h.run(p, "/sethome base").contains("已设置家园"), "the rest of the suite runs");

            // Changes only the in-memory config; the next check sees the empty key.
            h.plugin.getConfig().set("cloud.license-key", "");          // without a key the checks run locally
            Actions.move(p, 12.5, -60, 0.5, w);
            // The same 6-block step, now from 6.5 to 12.5, puts the player back at block x 6.
            assertEquals(6, p.getLocation().getBlockX(), "the same move is set back by Speed");
        }
    }

    @Test
    void serviceDataSurvivesARestart() throws Exception {
        try (Harness h = Harness.start()) {
            World w = h.server.getDefaultWorld();
            Player a = h.join("Alex", true);
            a.teleport(new Location(w, 40.5, -60, 40.5));
            assertTrue(h.run(a, "/sethome base").contains("已设置家园"));
            assertTrue(h.run(a, "/setwarp shop").contains("已设置传送点"));
            // Adds 250 to the starting 1000 before the restart.
            h.run(a, "/eco give Alex 250");

            // Same player name on the restarted server; the home, warp and balance written before
            // must be read back.
            try (Harness h2 = h.restart()) {
                Player b = h2.join("Alex", true);
                assertEquals(1250.0, h2.plugin.getEconomyService().getBalance(b), 1e-6);   // 1000 start + 250
                assertTrue(h2.run(b, "/homes").contains("base"));
                assertTrue(h2.run(b, "/warp").contains("shop"));
                h2.run(b, "/warp shop");
                // Following the saved warp returns to x 40, where it was set.
                assertEquals(40, b.getLocation().getBlockX());
            }
        }
    }

    @Test
    void clientModHelloWithoutLicensedSessionIsRefusedAndPlayerRestricted() throws Exception {
        // A license key is set but the panel gives no licensed session. Restrict mode with a grace
        // of 0 applies at once. World protection is off, so a refused break can only come from the
        // restriction.
        try (LogCapture log = new LogCapture(); Harness h = Harness.start("cloud.license-key", "test-key",
                "checks.client_mod.require", "restrict", "checks.client_mod.grace-sec", 0,
                "modules.worldprotect.enabled", false)) {
            World w = h.server.getDefaultWorld();
            Player p = h.join("Steve", false);
            int from = Harness.PANEL.requests().size();
            // The hello carries five strings: "hello", "1.0", "esp", SHA and "gui-1".
            h.server.getMessenger().dispatchIncomingMessage(p, "selmetix:vac", packet("hello", "1.0", "esp", SHA, "gui-1"));
            await(h, () -> log.text().contains("Steve GuardianUI 未通过官网权威校验"));
            // The official check asks the panel before refusing.
            assertTrue(panelSince(from).contains("GET /guardianui_official.php"));
            assertTrue(p.isOnline(), "restrict mode keeps the player");
            // MessageUtil drops every chat line naming GuardianUI, so the restriction shows as its effect only
            assertFalse(Actions.breakBlock(p, 100, -61, 100));
            assertEquals(Material.GRASS_BLOCK, w.getBlockAt(100, -61, 100).getType());
        }
    }

    @Test
    void hudOpenSendsTheLayoutToModdedClientsAndTellsOthersWhereToGetTheMod() throws Exception {
        try (Harness h = Harness.start()) {
            Player mia = h.join("Mia", false);
            Player pat = h.join("Pat", false);
            // The hello on selmetix:hud marks Mia's client as modded; Pat sends none.
            h.server.getMessenger().dispatchIncomingMessage(mia, "selmetix:hud", packet("hello", "1"));
            h.run(mia, "/hud open lobby");
            List<byte[]> sent = sentOn(mia, "selmetix:hud");
            assertFalse(sent.isEmpty());
            // Reads the most recent message on the channel, since earlier messages may also have
            // been sent.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent.get(sent.size() - 1)));
            assertEquals("open", readString(in));
            // The second string holds the layout, which names "lobby" in quotes.
            assertTrue(readString(in).contains("\"lobby\""));

            assertTrue(h.run(pat, "/hud open lobby").contains("client-portal.example/download.php"));
            // A client that sent no hello gets only the chat reply and no channel message.
            assertTrue(sentOn(pat, "selmetix:hud").isEmpty());
        }
    }

    @Test
    void claimChangeAsksThePortalBridgeAndARefusalKeepsTheClaim() throws Exception {
        // Price 0 makes the claim free, so the economy plays no part.
        try (Harness h = Harness.start("cloud.license-key", "test-key", "modules.landclaim.price-per-block", 0.0)) {
            Player alex = h.join("Alex", false);
            alex.teleport(new Location(h.server.getDefaultWorld(), 200.5, -60, 200.5));
            assertTrue(h.run(alex, "/claim 5").contains("圈地成功"));
            int from = Harness.PANEL.requests().size();
            // 600 ticks at 20 per second are the 30 s the bridge waits between pushes.
            h.tick(600);                                                 // the bridge pushes at most every 30 s
            await(h, () -> panelSince(from).contains("POST /claim_portal_sync.php"));
            assertEquals(1, h.plugin.getClaimManager().claimsOf(alex.getUniqueId()).size());
            Player bea = h.join("Bea", false);
            // The portal refused the change, so the claim is unchanged and still blocks Bea.
            assertFalse(Actions.breakBlock(bea, 200, -61, 200), "the claim still protects");
        }
    }

    /** VacBridge.forget() keeps the join time, so the "no cloud" kick fires. */
    @Test
    void helloWithoutCloudIsKickedAfterGrace() throws Exception {
        // No license key, so there is no cloud session. Kick mode with a grace of 0 and the
        // official check off makes the missing session the only cause of the kick.
        try (Harness h = Harness.start("checks.client_mod.require", "kick", "checks.client_mod.grace-sec", 0,
                "checks.client_mod.verify-official", false)) {
            Player p = h.join("Steve", false);
            h.server.getMessenger().dispatchIncomingMessage(p, "selmetix:vac", packet("hello", "1.0", "esp", SHA, "gui-1"));
            await(h, () -> !p.isOnline());
            assertTrue(Harness.shown(p).contains("云端会话不可用"), Harness.shown(p));
        }
    }
}
