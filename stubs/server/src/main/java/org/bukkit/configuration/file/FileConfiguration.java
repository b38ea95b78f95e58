package org.bukkit.configuration.file;

/** Stand-in for the Bukkit API type of the same name. */
public abstract class FileConfiguration extends org.bukkit.configuration.ConfigurationSection {
}
