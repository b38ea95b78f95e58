package org.bukkit.plugin;

/** Stand-in for the Bukkit API type of the same name. */
public interface Plugin {
}
