// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.projectiles;

/** Stand-in for the Bukkit API type of the same name: whatever can shoot a projectile. */
public interface ProjectileSource {
}
