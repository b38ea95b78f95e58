// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.plugin;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

import java.util.*;
import java.util.logging.Level;

/** Stand-in for the Bukkit API type of the same name: the loaded plug-ins; event handlers live in HandlerList. */
public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    /** Stand-in runtime: adds a loaded (not yet enabled) plug-in. */
    public synchronized void addPlugin(Plugin plugin) {
        if (plugins.containsKey(plugin.getName().toLowerCase(Locale.ROOT))) throw new IllegalArgumentException("Duplicate plugin " + plugin.getName());
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
    }

    /** Whether a player without an explicit setting has the node: the declared default, else operators only (as Bukkit). */
    public synchronized boolean permissionDefault(String node, boolean op) {
        for (Plugin p : plugins.values()) {
            String d = p.getDescription().getPermissionDefaults().get(node);
            if (d != null) return d.equals("true") || (d.equals("op") && op) || (d.equals("not op") && !op);
        }
        return op;
    }

    public synchronized Plugin getPlugin(String name) { return plugins.get(name.toLowerCase(Locale.ROOT)); }

    public synchronized Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        Bukkit.getServer().registerPluginCommands(plugin);
        // No PluginEnableEvent is called after enabling here, though Bukkit fires one once
        // onEnable has run.
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        callEvent(new org.bukkit.event.server.PluginDisableEvent(plugin));
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        Bukkit.getServer().getScheduler().cancelTasks(plugin);
        Bukkit.getServer().getServicesManager().unregisterAll(plugin);
        Bukkit.getServer().getMessenger().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here, and this stub throws
        // IllegalStateException with the same message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        HandlerList.register(listener, plugin);
    }

    public void callEvent(Event event) { HandlerList.call(event); }
}
