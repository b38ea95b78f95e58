// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.plugin;

/** Stand-in for the Bukkit API type of the same name: a loaded plug-in. */
public interface Plugin {
    String getName();

    boolean isEnabled();

    java.util.logging.Logger getLogger();

    PluginDescriptionFile getDescription();

    void onEnable();

    void onDisable();
}
