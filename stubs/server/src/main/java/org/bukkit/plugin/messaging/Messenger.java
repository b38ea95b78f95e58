package org.bukkit.plugin.messaging;

/** Stand-in for the Bukkit API type of the same name. */
public class Messenger {
}
