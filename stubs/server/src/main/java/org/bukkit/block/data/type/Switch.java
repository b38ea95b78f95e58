// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.block.data.type;

/** Stand-in for the Bukkit API type of the same name. */
public interface Switch extends org.bukkit.block.data.Directional, org.bukkit.block.data.Powerable {
}
