package org.bukkit.plugin.java;

/** Stand-in for the Bukkit API type of the same name. */
public abstract class JavaPlugin implements org.bukkit.plugin.Plugin {
}
