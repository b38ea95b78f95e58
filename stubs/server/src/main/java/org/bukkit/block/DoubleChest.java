// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/** Stand-in for the Bukkit API type of the same name: the holder of a double chest's shared inventory. */
public class DoubleChest implements org.bukkit.inventory.InventoryHolder {
    private final Chest left, right;

    DoubleChest(Chest left, Chest right) {
        this.left = left;
        this.right = right;
    }

    public org.bukkit.inventory.InventoryHolder getLeftSide() { return left; }

    public org.bukkit.inventory.InventoryHolder getRightSide() { return right; }

    @Override public Inventory getInventory() { return left.getInventory(); }
}
