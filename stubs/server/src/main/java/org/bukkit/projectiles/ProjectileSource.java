package org.bukkit.projectiles;

/** Stand-in for the Bukkit API type of the same name: whatever can shoot a projectile. */
public interface ProjectileSource {
}
