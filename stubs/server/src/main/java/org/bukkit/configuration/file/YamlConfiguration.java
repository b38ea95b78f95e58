package org.bukkit.configuration.file;

/** Stand-in for the Bukkit API type of the same name. */
public class YamlConfiguration extends FileConfiguration {
}
