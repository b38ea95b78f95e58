package org.bukkit.map;

/** Stand-in for the Bukkit API type of the same name. */
public class MapView {
}
