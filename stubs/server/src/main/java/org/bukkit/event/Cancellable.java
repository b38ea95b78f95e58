// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event;

/** Stand-in for the Bukkit API type of the same name. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
