// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

/** Stand-in for the Bukkit API type of the same name: a spawner's mob type (null when empty). */
public class CreatureSpawner extends BlockState {
    CreatureSpawner(Block block) { super(block); }

    CreatureSpawner(Material material) { super(material); }

    public EntityType getSpawnedType() { return (EntityType) tile; }

    public void setSpawnedType(EntityType type) { tile = type; }
}
