// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/** Stand-in for the Bukkit API type of the same name: plugin-channel registrations; tests feed client messages via dispatchIncomingMessage. */
public class Messenger {
    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) { }

    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();
    private final Set<String> outgoing = Collections.synchronizedSet(new HashSet<>());

    /**
     * Channel names are not validated here, unlike Bukkit, which throws on invalid or reserved
     * channel names.
     */
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(plugin.getName() + "\0" + channel); }

    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.remove(plugin.getName() + "\0" + channel); }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) { return outgoing.contains(plugin.getName() + "\0" + channel); }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register a channel listener while not enabled");
        // A duplicate registration is simply added again here, so its listener runs twice per
        // message; Bukkit throws IllegalArgumentException instead.
        incoming.add(new Incoming(plugin, channel, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.removeIf(r -> r.plugin == plugin && r.channel.equals(channel) && r.listener == listener);
    }

    /** Stand-in runtime: drops every registration of the plug-in (on disable). */
    public void unregisterAll(Plugin plugin) {
        incoming.removeIf(r -> r.plugin == plugin);
        outgoing.removeIf(k -> k.startsWith(plugin.getName() + "\0"));
    }

    /** Stand-in runtime: a message arriving from a player's client on a channel. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Incoming r : incoming) {
            if (!r.channel.equals(channel) || !r.plugin.isEnabled()) continue;
            try {
                r.listener.onPluginMessageReceived(channel, source, message);
            } catch (Throwable t) {
                r.plugin.getLogger().log(Level.SEVERE, "Could not pass incoming plugin message to " + r.plugin.getName(), t);
            }
        }
    }
}
