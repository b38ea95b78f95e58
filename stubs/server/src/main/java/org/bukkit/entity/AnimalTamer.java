package org.bukkit.entity;

import java.util.UUID;

/** Stand-in for the Bukkit API type of the same name. */
public interface AnimalTamer {
    String getName();
    UUID getUniqueId();
}
