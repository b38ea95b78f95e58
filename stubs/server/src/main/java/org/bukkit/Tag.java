// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit;

import java.util.Set;

/** Stand-in for the Bukkit API type of the same name: material tags as fixed name sets. */
public interface Tag<T> {
    Tag<Material> CLIMBABLE = Set.of(Material.LADDER, Material.VINE, Material.SCAFFOLDING, Material.TWISTING_VINES,
            Material.TWISTING_VINES_PLANT, Material.WEEPING_VINES, Material.WEEPING_VINES_PLANT, Material.CAVE_VINES,
            Material.CAVE_VINES_PLANT)::contains;

    boolean isTagged(T item);
}
