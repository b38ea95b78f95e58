// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** Stand-in for the Bukkit API type of the same name: a dropped item stack. */
public class Item extends Entity {
    private ItemStack stack;

    public Item(EntityType type, Location loc) { super(type, loc); }

    public ItemStack getItemStack() { return stack == null ? null : stack.clone(); }
    public void setItemStack(ItemStack s) { stack = s == null ? null : s.clone(); }
}
