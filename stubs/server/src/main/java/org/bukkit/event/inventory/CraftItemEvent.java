// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** Stand-in for the Bukkit API type of the same name: a click on the result slot of a crafting view. */
public class CraftItemEvent extends InventoryClickEvent {
    /**
     * Unlike Bukkit's constructor, this one takes no action; the action is guessed from the click.
     */
    public CraftItemEvent(InventoryView what, int rawSlot, ClickType click) { super(what, rawSlot, click); }
}
