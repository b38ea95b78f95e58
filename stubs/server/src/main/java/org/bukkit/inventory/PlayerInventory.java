// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Stand-in for the Bukkit API type of the same name: 41 slots (0-8 hotbar, 9-35 main, 36 boots .. 39 helmet, 40 off hand) and the held slot. */
public class PlayerInventory extends Inventory {
    /**
     * The held slot is always 0 in this stub, whereas in Bukkit it follows the player's selected
     * hotbar slot.
     */
    private final int held = 0;

    public PlayerInventory(Player owner) { super(owner, 41, "Inventory"); }

    @Override int storageSize() { return 36; }

    @Override public Player getHolder() { return (Player) super.getHolder(); }

    public ItemStack getItemInMainHand() { return orAir(getItem(held)); }
    public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    public ItemStack getBoots() { return getItem(36); }
    public ItemStack getLeggings() { return getItem(37); }
    public ItemStack getChestplate() { return getItem(38); }
    public ItemStack getHelmet() { return getItem(39); }
    public void setChestplate(ItemStack i) { setItem(38, i); }
    public void setHelmet(ItemStack i) { setItem(39, i); }

    public ItemStack[] getArmorContents() {
        return new ItemStack[] {getItem(36), getItem(37), getItem(38), getItem(39)};
    }

    public void setArmorContents(ItemStack[] armor) {
        for (int i = 0; i < 4; i++) setItem(36 + i, armor != null && i < armor.length ? armor[i] : null);
    }

    private static ItemStack orAir(ItemStack s) { return s == null ? new ItemStack(Material.AIR, 0) : s; }
}
