// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.scheduler;

/** Stand-in for the Bukkit API type of the same name: a scheduled task handle. */
public interface BukkitTask {
    int getTaskId();

    void cancel();
}
