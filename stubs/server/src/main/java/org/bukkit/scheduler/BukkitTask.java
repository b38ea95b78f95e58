package org.bukkit.scheduler;

/** Stand-in for the Bukkit API type of the same name: a scheduled task handle. */
public interface BukkitTask {
    int getTaskId();

    void cancel();
}
