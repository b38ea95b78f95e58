/*
 * Gives packet listeners a base class with empty handlers, holding the owning plugin, a priority
 * and two read-only sets of packet types. The varargs constructors sort each given type into the
 * sending set when its direction is SERVER and into the receiving set otherwise. The collection
 * constructor takes both sets as given. Subclasses override only the handler for the direction
 * they care about.
 */
package com.selmetix.protocol;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.plugin.Plugin;

/** 类型安全基类；noop 默认实现。 */
public abstract class PacketAdapter implements PacketListener {

    private final Plugin plugin;
    private final ListenerPriority priority;
    /**
     * Server-to-client types. Both sets keep insertion order and hold each type once.
     */
    private final Set<PacketType> sending;
    private final Set<PacketType> receiving;

    public PacketAdapter(Plugin plugin, PacketType... types) {
        this(plugin, ListenerPriority.NORMAL, types);
    }

    public PacketAdapter(Plugin plugin, ListenerPriority priority, PacketType... types) {
        this.plugin = plugin;
        // A null priority falls back to NORMAL in both full constructors, so getPriority never
        // returns null.
        this.priority = priority == null ? ListenerPriority.NORMAL : priority;
        Set<PacketType> send = new LinkedHashSet<>();
        Set<PacketType> recv = new LinkedHashSet<>();
        // A null array or null entries are skipped; a type passed twice is kept once.
        if (types != null) {
            for (PacketType t : types) {
                if (t == null) continue;
                // Example: (Client.CHAT, Server.CHAT) puts SERVER/CHAT in sending and CLIENT/CHAT
                // in receiving.
                if (t.getDirection() == PacketDirection.SERVER) send.add(t);
                else recv.add(t);
            }
        }
        this.sending = Collections.unmodifiableSet(send);
        this.receiving = Collections.unmodifiableSet(recv);
    }

    public PacketAdapter(Plugin plugin, ListenerPriority priority,
                         Collection<PacketType> sendingTypes,
                         Collection<PacketType> receivingTypes) {
        this.plugin = plugin;
        this.priority = priority == null ? ListenerPriority.NORMAL : priority;
        // Both collections are copied into new sets, so later changes by the caller do not reach
        // the adapter; directions are not checked on this path.
        this.sending = Collections.unmodifiableSet(new LinkedHashSet<>(
                sendingTypes == null ? Collections.<PacketType>emptyList() : sendingTypes));
        this.receiving = Collections.unmodifiableSet(new LinkedHashSet<>(
                receivingTypes == null ? Collections.<PacketType>emptyList() : receivingTypes));
    }

    @Override public Plugin getPlugin() { return plugin; }
    @Override public ListenerPriority getPriority() { return priority; }
    @Override public Set<PacketType> getSendingTypes() { return sending; }
    @Override public Set<PacketType> getReceivingTypes() { return receiving; }

    @Override public void onPacketSending(PacketEvent event) {}
    @Override public void onPacketReceiving(PacketEvent event) {}

    @Override
    public String toString() {
        // Receiving types are printed before sending ones, e.g.
        // MyAdapter[CLIENT/CHAT][SERVER/CHAT].
        return getClass().getSimpleName() + Arrays.toString(receiving.toArray())
                + Arrays.toString(sending.toArray());
    }
}
