package org.bukkit.scoreboard;

/** Stand-in for the Bukkit API type of the same name. */
public enum DisplaySlot {
    SIDEBAR
}
