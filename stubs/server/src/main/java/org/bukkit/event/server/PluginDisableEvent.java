// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit API type of the same name: fired while the plug-in is still enabled, just before onDisable. */
public class PluginDisableEvent extends org.bukkit.event.Event {
    private final Plugin plugin;

    public PluginDisableEvent(Plugin plugin) { this.plugin = plugin; }

    public Plugin getPlugin() { return plugin; }
}
