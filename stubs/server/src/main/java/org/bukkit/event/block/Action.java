package org.bukkit.event.block;

/** Stand-in for the Bukkit API type of the same name. */
public enum Action {
    ;
}
