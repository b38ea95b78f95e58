// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** Stand-in for the Bukkit API type of the same name: what a player has open (top inventory over the player's own). */
public class InventoryView {
    private final Inventory top, bottom;
    private final HumanEntity player;
    private final boolean crafting;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player) { this(top, bottom, player, false); }

    private InventoryView(Inventory top, Inventory bottom, HumanEntity player, boolean crafting) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.crafting = crafting;
    }

    /** Runtime: the view a player has when no inventory is open (2x2 crafting grid over the player inventory). */
    public static InventoryView crafting(HumanEntity player, PlayerInventory inv) {
        return new InventoryView(new Inventory(inv.getHolder(), 5, "Crafting"), inv, player, true);
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    public HumanEntity getPlayer() { return player; }
    public String getTitle() { return top.title; }
    /**
     * For a view that is not the crafting view, only 36 bottom slots are counted here; Bukkit adds
     * the player inventory's full size of 41.
     */
    public int countSlots() { return top.getSize() + (crafting ? 41 : 36); }

    /** The inventory a raw (view-wide) slot belongs to. */
    public Inventory getInventory(int rawSlot) {
        // Every negative or too-large slot gives null here; Bukkit gives null only for -999 and -1
        // and throws IllegalArgumentException for other out-of-range slots.
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        if (crafting) return rawSlot < 5 ? top : bottom;
        return rawSlot < top.getSize() ? top : bottom;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        if (inv != null) inv.setItem(convertSlot(rawSlot), item);
    }

    /** Converts a raw slot to the slot index inside {@link #getInventory(int)}. */
    public int convertSlot(int rawSlot) {
        if (crafting) {
            if (rawSlot < 5) return rawSlot;
            if (rawSlot < 9) return 39 - (rawSlot - 5);
            if (rawSlot < 36) return rawSlot;
            return rawSlot < 45 ? rawSlot - 36 : 40;
        }
        if (rawSlot < top.getSize()) return rawSlot;
        int slot = rawSlot - top.getSize();
        return slot >= 27 ? slot - 27 : slot + 9;
    }
}
