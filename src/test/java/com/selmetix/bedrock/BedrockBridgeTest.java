/*
 * Integration tests for the plug-in's Bedrock bridge. Each test starts a Harness with the built-in
 * bridge on a free loopback port and plays the client's part: it feeds packets into a
 * BedrockServerSession through receive and reads the server's answers from its sent list. Helpers
 * build login tokens, finish spawning, and collect text messages or form requests from that list.
 * waitFor polls with real sleeps and ticks for work done off the main thread.
 */
package com.selmetix.bedrock;

import com.selmetix.Harness;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.cloudburstmc.protocol.bedrock.BedrockServerSession;
import org.cloudburstmc.protocol.bedrock.packet.*;
import org.junit.jupiter.api.Test;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** The built-in Bedrock bridge on loopback, driven by the packets a client sends; Geyser detection. */
class BedrockBridgeTest {
    /**
     * Each login takes the next client port, from 40001 upward, so sessions in one run never share
     * an address.
     */
    private static final AtomicInteger CLIENT_PORT = new AtomicInteger(40000);

    static int freePort() throws Exception {
        // Binds port 0 to get a free UDP port and closes the socket at once, so that the bridge
        // can bind the port.
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
    }

    /** A server with the built-in bridge on 127.0.0.1:port, started (the +100-tick start without cloud, else a reload). */
    static Harness bridge(int port, Object... extra) throws Exception {
        List<Object> s = new ArrayList<>(List.of("modules.bedrockbridge.enabled", true, "modules.bedrockbridge.interop-mode", "builtin",
                "modules.bedrockbridge.address", "127.0.0.1", "modules.bedrockbridge.port", port));
        s.addAll(List.of(extra));
        Harness h = Harness.start(s.toArray());
        h.tick(100);
        if (!h.plugin.getBedrockBridge().isRunning()) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "selmetix reload");
        return h;
    }

    static String jwt(String payload) {
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        // Three base64url parts without padding: a fixed header, the payload JSON and a fixed last
        // part.
        return b.encodeToString("{\"alg\":\"ES384\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    /** Connects and sends the login of a Bedrock player named {@code name}. */
    static BedrockServerSession login(int port, String name) throws Exception {
        BedrockServerSession s = BedrockServerSession.connect(port, new InetSocketAddress("127.0.0.1", CLIENT_PORT.incrementAndGet()));
        LoginPacket lp = new LoginPacket();
        lp.setProtocolVersion(766);
        // The name goes into the client token and into displayName under extraData in the auth
        // chain, with an empty XUID.
        lp.setClientJwt(jwt("{\"ThirdPartyName\":\"" + name + "\"}"));
        lp.setAuthPayload("CertificateChainPayload(chain=[" + jwt("{\"extraData\":{\"displayName\":\"" + name + "\",\"XUID\":\"\"}}") + "])");
        s.receive(lp);
        return s;
    }

    /** The client finishes the resource packs and spawns; the main-thread part of the spawn runs. */
    static void spawn(Harness h, BedrockServerSession s) throws Exception {
        ResourcePackClientResponsePacket r = new ResourcePackClientResponsePacket();
        r.setStatus(ResourcePackClientResponsePacket.Status.COMPLETED);
        s.receive(r);
        h.tick(1);
    }

    static String tips(BedrockServerSession s) {
        // Joins the messages of every TextPacket the session was sent, in the order sent, one per
        // line.
        return s.sent.stream().filter(p -> p instanceof TextPacket).map(p -> ((TextPacket) p).getMessage()).collect(Collectors.joining("\n"));
    }

    static long forms(BedrockServerSession s) {
        // Counts the form requests sent so far, so a test can check that exactly one was sent.
        return s.sent.stream().filter(p -> p instanceof ModalFormRequestPacket).count();
    }

    static void waitFor(Harness h, java.util.function.BooleanSupplier done) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds; unlike await in BasicCommandsTest it does
        // not fail on timeout and leaves that to the caller's assertions.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(10); h.tick(1); }
    }

    @Test
    void bridgeStartsOnLoopbackAndStops() throws Exception {
        int port = freePort();
        try (Harness h = bridge(port)) {
            assertTrue(h.plugin.getBedrockBridge().isRunning());
            h.plugin.getBedrockBridge().stop();
            assertFalse(h.plugin.getBedrockBridge().isRunning());
            // Once the bridge is stopped, connecting to the port throws IllegalStateException.
            assertThrows(IllegalStateException.class, () -> BedrockServerSession.connect(port, new InetSocketAddress("127.0.0.1", 1)));
        }
    }

    @Test
    void loginGivesSessionWithPlayersName() throws Exception {
        int port = freePort();
        try (Harness h = bridge(port)) {
            BedrockServerSession s = login(port, "Steve");
            assertTrue(s.sent.stream().anyMatch(p -> p instanceof PlayStatusPacket ps && ps.getStatus() == PlayStatusPacket.Status.LOGIN_SUCCESS));
            BedrockPlaySession play = h.plugin.getBedrockBridge().registry().all().iterator().next();
            // The server-side name gets a leading dot, while displayName keeps the name the client
            // gave.
            assertEquals(".Steve", play.bukkitName);
            assertEquals("Steve", play.displayName);
        }
    }

    /** A registration form whose label answers null is read, and the prompt is sent once. */
    @Test
    void registerFormReachesAuthServiceThenPanelRefuses() throws Exception {
        int port = freePort();
        try (Harness h = bridge(port, "modules.auth.enabled", true, "cloud.license-key", "test-key-not-valid")) {
            // A Java-side player named .Steve exists before the login, so the session is linked to
            // that player.
            Player java = h.join(".Steve", false);
            BedrockServerSession s = login(port, "Steve");
            spawn(h, s);
            // After the client reports itself initialised, the registration form should be sent.
            s.receive(new SetLocalPlayerAsInitializedPacket());
            waitFor(h, () -> forms(s) > 0);
            assertEquals(1, forms(s));
            assertTrue(tips(s).contains("尚未注册"), tips(s));
            ModalFormResponsePacket answer = new ModalFormResponsePacket();
            // The first answer, for the label, is null, followed by the password and its
            // confirmation; the two match, so the mismatch message must not appear.
            answer.setFormData("[null,\"secret123\",\"secret123\"]");
            s.receive(answer);
            waitFor(h, () -> tips(s).contains("注册失败"));
            assertFalse(tips(s).contains("不一致"));
            assertTrue(tips(s).contains("注册失败: ") && tips(s).contains("授权无效"), tips(s));
            // The session stays linked to the same Bukkit player, who is still not logged in.
            assertSame(java, h.plugin.getBedrockBridge().registry().all().iterator().next().bukkitPlayer);
            assertFalse(h.plugin.getAuthService().isLoggedIn(java));
        }
    }

    @Test
    void chatOfAuthedBedrockPlayerReachesJavaPlayers() throws Exception {
        int port = freePort();
        try (Harness h = bridge(port)) {
            Player alex = h.join("Alex", false);
            BedrockServerSession s = login(port, "Steve");
            spawn(h, s);
            TextPacket chat = new TextPacket();
            chat.setType(TextPacket.Type.CHAT);
            chat.setMessage("hello from bedrock");
            s.receive(chat);
            h.tick(1);
            assertTrue(Harness.shown(alex).contains(".Steve: hello from bedrock"), Harness.shown(alex));
        }
    }

    @Test
    void geyserCompatMarksDotNamesAsBedrock() throws Exception {
        try (Harness h = Harness.start()) {
            // Here a leading dot alone marks a player as Bedrock, with no bridge session involved.
            assertTrue(h.plugin.getGeyserCompat().isBedrock(h.join(".Bob", false)));
            assertFalse(h.plugin.getGeyserCompat().isBedrock(h.join("Bob", false)));
        }
    }

    /** After a reconnect a stale login leaves the player with a form and chat allowed. */
    @Test
    void reconnectAsksForLoginAgain() throws Exception {
        int port = freePort();
        try (Harness h = bridge(port, "modules.auth.enabled", true, "cloud.license-key", "test-key-not-valid")) {
            Player java = h.join(".Steve", false);
            BedrockServerSession s = login(port, "Steve");
            spawn(h, s);
            // As a successful panel login does (the panel stand-in refuses every licence).
            h.plugin.getAuthService().markLoggedIn(java);
            h.plugin.getBedrockBridge().registry().markAuthed(java.getUniqueId());
            s.disconnect("bye", false);
            BedrockServerSession again = login(port, "Steve");
            spawn(h, again);
            waitFor(h, () -> forms(again) > 0);
            assertEquals(1, forms(again));
            // The new session gets a fresh form and no logged-in notice, so the marks set before
            // the disconnect are not carried over.
            assertFalse(tips(again).contains("已登录"));
        }
    }

    /** The stored position is at the feet, without the 1.62 eye height of Bedrock. */
    @Test
    void movePacketStoresFeetHeight() throws Exception {
        int port = freePort();
        try (Harness h = bridge(port)) {
            BedrockServerSession s = login(port, "Steve");
            spawn(h, s);
            MovePlayerPacket mv = new MovePlayerPacket();
            // The client reports its eye position: feet at -60 plus 1.62.
            mv.setPosition(org.cloudburstmc.math.vector.Vector3f.from(3.5, -60 + 1.62, 4.5));
            mv.setRotation(org.cloudburstmc.math.vector.Vector3f.from(0, 90, 0));
            s.receive(mv);
            BedrockPlaySession play = h.plugin.getBedrockBridge().registry().all().iterator().next();
            // The stored y must be -60 within 0.0001, so the 1.62 has been taken off.
            assertEquals(-60, play.y, 1e-4);
        }
    }

    /** Armour goes to the armour container 120 that the empty armour was sent to, not container 6. */
    @Test
    void armourOfTheBukkitPlayerGoesToContainer120() throws Exception {
        int port = freePort();
        try (Harness h = bridge(port)) {
            Player java = h.join(".Steve", false);
            // The helmet is set before the Bedrock login, so the inventory sync at spawn already
            // includes it.
            java.getInventory().setHelmet(new org.bukkit.inventory.ItemStack(org.bukkit.Material.IRON_HELMET));
            BedrockServerSession s = login(port, "Steve");
            spawn(h, s);
            List<InventoryContentPacket> armour = s.sent.stream().filter(p -> p instanceof InventoryContentPacket c && c.getContainerId() == 120)
                    .map(p -> (InventoryContentPacket) p).toList();
            // The last packet to container 120 is used, because empty armour was sent there
            // earlier; its slot 0 holds the helmet.
            org.cloudburstmc.protocol.bedrock.data.inventory.ItemData helmet = armour.get(armour.size() - 1).getContents().get(0);
            assertEquals("minecraft:iron_helmet", helmet.getDefinition().getIdentifier());
            assertEquals(1, helmet.getCount());
            // No inventory content packet may target container 6.
            assertTrue(s.sent.stream().noneMatch(p -> p instanceof InventoryContentPacket c && c.getContainerId() == 6));
        }
    }
}
