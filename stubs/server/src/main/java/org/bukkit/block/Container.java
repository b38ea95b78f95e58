// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.block;

import org.bukkit.World;
import org.bukkit.inventory.Inventory;

/** Stand-in for the Bukkit API type of the same name: a block state whose inventory lives in the world. */
public abstract class Container extends BlockState implements org.bukkit.inventory.InventoryHolder {
    Container(Block block) { super(block); }

    /**
     * Always the world's live inventory: an unplaced state throws through getBlock, while Bukkit
     * returns the captured snapshot.
     */
    @Override public Inventory getInventory() { return blockInventory(); }

    /** This block's own inventory, created empty on first use. */
    Inventory blockInventory() {
        Block b = getBlock();
        return b.getWorld().containerInventories().computeIfAbsent(World.key(b.getX(), b.getY(), b.getZ()), k -> {
            String n = getType().name();
            int size = switch (n) {
                case "HOPPER", "BREWING_STAND" -> 5;
                case "DISPENSER", "DROPPER" -> 9;
                case "FURNACE", "SMOKER", "BLAST_FURNACE" -> 3;
                default -> 27;
            };
            String title = n.equals("HOPPER") ? "Item Hopper" : n.charAt(0) + n.substring(1).toLowerCase().replace('_', ' ');
            return new Inventory(this, size, title);
        });
    }
}
