package org.bukkit.configuration;

/** Stand-in for the Bukkit API type of the same name. */
public class ConfigurationSection {
}
