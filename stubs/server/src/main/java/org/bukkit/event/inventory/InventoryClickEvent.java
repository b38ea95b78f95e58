// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Stand-in for the Bukkit API type of the same name: a click on raw slot {@code rawSlot} of the view (negative = outside). */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
    }

    /** The action as far as the click alone tells it (the runtime should pass the real one). */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        // Bukkit's constructor takes the action. This one guesses it from the click alone: a shift
        // click gives MOVE_TO_OTHER_INVENTORY and any other click gives UNKNOWN, never PICKUP_ALL
        // or PLACE_ALL.
        this(view, rawSlot, click, click.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.UNKNOWN);
    }

    public int getRawSlot() { return rawSlot; }

    public InventoryAction getAction() { return action; }

    public boolean isLeftClick() { return click.isLeftClick(); }

    public boolean isRightClick() { return click.isRightClick(); }

    public boolean isShiftClick() { return click.isShiftClick(); }

    public ItemStack getCurrentItem() { return rawSlot < 0 ? null : getView().getItem(rawSlot); }

    public void setCurrentItem(ItemStack stack) {
        if (rawSlot >= 0) getView().setItem(rawSlot, stack);
    }

    public Inventory getClickedInventory() { return rawSlot < 0 ? null : getView().getInventory(rawSlot); }
}
