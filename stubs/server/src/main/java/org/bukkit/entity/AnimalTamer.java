// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

/** Stand-in for the Bukkit API type of the same name. */
public interface AnimalTamer {
    String getName();
    UUID getUniqueId();
}
