package org.bukkit.util;

/** Stand-in for the Bukkit API type of the same name. */
public class Vector {
}
