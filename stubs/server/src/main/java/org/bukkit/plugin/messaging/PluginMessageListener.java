// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/** Stand-in for the Bukkit API type of the same name: receives plugin-channel messages from players. */
public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
