/*
 * Tests the packet listener layer. A logger handler gathers warnings, and recorder adapters note
 * each packet they receive. A PacketHandler sits on an EmbeddedChannel so a packet can be written
 * straight in and the order of the listeners observed. Other tests check that GProtocol can be
 * enabled again after a failed enable, and that PacketType maps nested packet classes and knows
 * server-bound types in a freshly loaded copy. The three small classes at the end carry the packet
 * class names that PacketType matches.
 */
package com.selmetix.protocol;

import com.selmetix.Harness;
import com.selmetix.protocol.inject.PacketHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Test;

import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/** The packet listener API over a player's channel (injection fails cleanly on the stand-in). */
class ProtocolLayerTest {

    /**
     * Adds a handler to the plugin logger that copies every message's raw text, at any level, into
     * the returned list as it is logged.
     */
    static List<String> warnings(Harness h) {
        List<String> out = new ArrayList<>();
        h.plugin.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord r) { out.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return out;
    }

    /**
     * Each received packet of the given type adds priority, type and player name to seen, so the
     * order of adapters can be compared afterwards.
     */
    static PacketAdapter recorder(Harness h, ListenerPriority prio, List<String> seen, PacketType type) {
        return new PacketAdapter(h.plugin, prio, type) {
            @Override public void onPacketReceiving(PacketEvent e) { seen.add(prio + " " + e.getPacketType() + " " + e.getPlayer().getName()); }
        };
    }

    @Test
    void listenersSeeAHandedPacketInPriorityOrder() throws Exception {
        try (Harness h = Harness.start()) {
            List<String> log = warnings(h);
            Player a = h.join("Alex", false);
            h.tick(1);
            // The tick lets the join be processed; the log must then hold a GProtocol message
            // naming Alex.
            assertTrue(log.stream().anyMatch(m -> m.contains("[GProtocol]") && m.contains("Alex")), log.toString());
            ProtocolManager pm = h.plugin.getProtocolManager();
            List<String> seen = new ArrayList<>();
            // Registered as MONITOR, LOWEST, NORMAL so that a recorded LOWEST, NORMAL, MONITOR
            // order proves sorting by priority, not by registration.
            pm.addPacketListener(recorder(h, ListenerPriority.MONITOR, seen, PacketType.Play.Client.CHAT));
            pm.addPacketListener(recorder(h, ListenerPriority.LOWEST, seen, PacketType.Play.Client.CHAT));
            pm.addPacketListener(recorder(h, ListenerPriority.NORMAL, seen, PacketType.Play.Client.CHAT));
            // The handler sits directly on an EmbeddedChannel, so packets reach the listeners
            // without a network connection.
            EmbeddedChannel ch = new EmbeddedChannel(new PacketHandler(pm, a));
            Object packet = new ServerboundChatPacket();
            ch.writeInbound(packet);
            // The same object comes out inbound, so listeners that only record neither replace nor
            // drop the packet.
            assertSame(packet, ch.readInbound());
            assertEquals(List.of("LOWEST CLIENT/CHAT Alex", "NORMAL CLIENT/CHAT Alex", "MONITOR CLIENT/CHAT Alex"), seen);
        }
    }

    /** A failed start leaves no half-started manager in place and does not report the layer enabled. */
    @Test
    void failedEnableIsNotKept() throws Exception {
        try (Harness h = Harness.start()) {
            // Disabled first so the enable calls below start with no manager in place.
            GProtocol.disable();
            Plugin off = new Plugin() {
                public String getName() { return "Off"; }
                public boolean isEnabled() { return false; }
                public Logger getLogger() { return Logger.getLogger("Off"); }
                public PluginDescriptionFile getDescription() { return null; }
                public void onEnable() { }
                public void onDisable() { }
            };
            // Enabling with a plugin that reports itself disabled must throw IllegalStateException
            // and leave isEnabled false; the real plugin can still enable afterwards.
            assertThrows(IllegalStateException.class, () -> GProtocol.enable(off));
            assertFalse(GProtocol.isEnabled());
            GProtocol.enable(h.plugin);
            assertTrue(GProtocol.isEnabled());
        }
    }

    /** Nested packet classes (Outer$Inner) resolve to their own type; server-bound types are known from the start. */
    @Test
    void nestedAliasesAndServerTypesResolve() throws Exception {
        // Rot and PosRot extend their outer classes, yet must resolve to LOOK and
        // REL_ENTITY_MOVE_LOOK, not to the outer class's type.
        assertEquals(PacketType.Play.Client.LOOK, PacketType.fromHandle(new ServerboundMovePlayerPacket.Rot(), PacketDirection.CLIENT));
        assertEquals(PacketType.Play.Server.REL_ENTITY_MOVE_LOOK, PacketType.fromHandle(new ClientboundMoveEntityPacket.PosRot(), PacketDirection.SERVER));
        // A fresh copy of the class, so that nothing touched PacketType.Play.Server before.
        try (URLClassLoader fresh = new URLClassLoader(new java.net.URL[]{
                PacketType.class.getProtectionDomain().getCodeSource().getLocation()}, ClassLoader.getPlatformClassLoader())) {
            // With the platform loader as parent, PacketType is loaded again from its own code
            // location, so this Class is not the test's PacketType and must be called
            // reflectively.
            Class<?> pt = fresh.loadClass(PacketType.class.getName());
            // valueOf on the fresh copy must already know SERVER/CHAT before anything else in that
            // copy has run.
            assertEquals("SERVER/CHAT", pt.getMethod("valueOf", String.class).invoke(null, "SERVER/CHAT").toString());
        }
    }
}

/** Look-alikes of Mojang-mapped packet classes (a nested class extends its outer one, as there). */
class ServerboundChatPacket { }

/**
 * A nested class extending its outer class, like ClientboundMoveEntityPacket below, is the case
 * the nested-alias test resolves.
 */
class ServerboundMovePlayerPacket {
    static class Rot extends ServerboundMovePlayerPacket { }
}

class ClientboundMoveEntityPacket {
    static class PosRot extends ClientboundMoveEntityPacket { }
}
