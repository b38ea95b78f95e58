package org.bukkit.scheduler;

/** Stand-in for the Bukkit API type of the same name. */
public interface BukkitTask {
}
