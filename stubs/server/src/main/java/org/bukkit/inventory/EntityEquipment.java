// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Bukkit API type of the same name: a mob's worn and held items with their drop chances. */
public class EntityEquipment {
    private static final int HELMET = 0, CHEST = 1, MAIN_HAND = 2;
    private final ItemStack[] items = new ItemStack[3];
    private final float[] chances = {0.085f, 0.085f, 0.085f};

    /**
     * Returns the stored stack itself, so changing it changes the equipment; Bukkit returns a
     * copy.
     */
    public ItemStack getHelmet() { return items[HELMET]; }
    public void setHelmet(ItemStack i) { items[HELMET] = copy(i); }
    public ItemStack getChestplate() { return items[CHEST]; }
    public void setChestplate(ItemStack i) { items[CHEST] = copy(i); }
    public ItemStack getItemInMainHand() { return items[MAIN_HAND]; }
    public void setItemInMainHand(ItemStack i) { items[MAIN_HAND] = copy(i); }
    public void setHelmetDropChance(float c) { chances[HELMET] = c; }
    public void setChestplateDropChance(float c) { chances[CHEST] = c; }
    public void setItemInMainHandDropChance(float c) { chances[MAIN_HAND] = c; }

    /** Runtime: the items dropped when the wearer dies, each by its drop chance. */
    public List<ItemStack> dropsOnDeath() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < items.length; i++) if (items[i] != null && Math.random() < chances[i]) out.add(items[i].clone());
        return out;
    }

    private static ItemStack copy(ItemStack i) { return i == null ? null : i.clone(); }
}
