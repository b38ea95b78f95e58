// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit API type of the same name. */
public interface MetadataValue {
    Object value();
    String asString();
    Plugin getOwningPlugin();
}
