// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event.enchantment;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Stand-in for the Bukkit API type of the same name (enchanting-table block, view and offered enchantments not modelled). */
public class EnchantItemEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final Player enchanter;
    private final ItemStack item;
    private int level;
    private boolean cancel;

    public EnchantItemEvent(Player enchanter, ItemStack item, int level) {
        this.enchanter = enchanter;
        this.item = item;
        this.level = level;
    }

    public Player getEnchanter() { return enchanter; }

    public ItemStack getItem() { return item; }

    public int getExpLevelCost() { return level; }

    @Override public boolean isCancelled() { return cancel; }

    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
