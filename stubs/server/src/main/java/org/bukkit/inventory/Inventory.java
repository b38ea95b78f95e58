// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

/** Stand-in for the Bukkit API type of the same name: slots holding item stacks (getItem gives the stored stack, setItem stores a copy). */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final String title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }
    /**
     * Any holder other than a player inventory, a hopper or a brewing stand gives CHEST in this
     * stub, unlike Bukkit, which also gives types such as FURNACE or DISPENSER.
     */
    public org.bukkit.event.inventory.InventoryType getType() {
        return this instanceof PlayerInventory ? org.bukkit.event.inventory.InventoryType.PLAYER
                : holder instanceof org.bukkit.block.Hopper ? org.bukkit.event.inventory.InventoryType.HOPPER
                : holder instanceof org.bukkit.block.BlockState s && s.getType() == Material.BREWING_STAND ? org.bukkit.event.inventory.InventoryType.BREWING
                : org.bukkit.event.inventory.InventoryType.CHEST;
    }
    public int getSize() { return items.length; }
    /** The viewers; Player.openInventory/closeInventory add and remove themselves here. */
    public List<HumanEntity> getViewers() { return viewers; }

    /** Slots that addItem/removeItem/first... look at (the player inventory leaves out armor and off hand). */
    int storageSize() { return items.length; }

    public ItemStack getItem(int slot) {
        ItemStack s = items[slot];
        if (s != null && (s.getType() == null || s.getType().isAir() || s.getAmount() <= 0)) items[slot] = s = null;
        return s;
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return out;
    }

    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    public void clear() { for (int i = 0; i < items.length; i++) items[i] = null; }
    public void clear(int slot) { items[slot] = null; }

    public int first(Material m) {
        for (int i = 0; i < storageSize(); i++) if (getItem(i) != null && items[i].getType() == m) return i;
        return -1;
    }

    public boolean contains(Material m) { return first(m) >= 0; }

    public boolean contains(Material m, int amount) {
        int n = 0;
        for (int i = 0; i < storageSize(); i++) if (getItem(i) != null && items[i].getType() == m) n += items[i].getAmount();
        return n >= amount;
    }

    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        int n = 0;
        for (int i = 0; i < storageSize(); i++) if (getItem(i) != null && items[i].isSimilar(item)) n += items[i].getAmount();
        return n >= amount;
    }

    /** Fills similar stacks first, then empty slots; returns what did not fit, keyed by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < add.length; a++) {
            ItemStack it = add[a];
            if (it == null || it.getType().isAir()) continue;
            int remaining = it.getAmount(), max = Math.min(64, it.getMaxStackSize());
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                ItemStack s = getItem(i);
                if (s != null && s.isSimilar(it) && s.getAmount() < max) {
                    int put = Math.min(remaining, max - s.getAmount());
                    s.setAmount(s.getAmount() + put);
                    remaining -= put;
                }
            }
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                if (getItem(i) == null) {
                    ItemStack s = it.clone();
                    s.setAmount(Math.min(remaining, max));
                    items[i] = s;
                    remaining -= s.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack l = it.clone();
                l.setAmount(remaining);
                left.put(a, l);
            }
        }
        return left;
    }

    /** Removes similar stacks up to each amount; returns what could not be removed, keyed by argument index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... remove) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < remove.length; a++) {
            ItemStack it = remove[a];
            if (it == null) continue;
            int remaining = it.getAmount();
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                ItemStack s = getItem(i);
                if (s != null && s.isSimilar(it)) {
                    int take = Math.min(remaining, s.getAmount());
                    s.setAmount(s.getAmount() - take);
                    if (s.getAmount() <= 0) items[i] = null;
                    remaining -= take;
                }
            }
            if (remaining > 0) {
                ItemStack l = it.clone();
                l.setAmount(remaining);
                left.put(a, l);
            }
        }
        return left;
    }
}
