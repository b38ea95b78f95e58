// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.StandInItemMeta;

/** Stand-in for the Bukkit API type of the same name: type, amount and a meta copied on get and set. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StandInItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public void setType(Material t) { type = t; }
    public int getAmount() { return amount; }
    public void setAmount(int a) { amount = a; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    public ItemMeta getItemMeta() {
        if (type == null || type.isAir()) return null;
        StandInItemMeta m = meta == null ? new StandInItemMeta() : meta.clone();
        m.material = type;
        return m;
    }

    /**
     * This always returns true and accepts only a StandInItemMeta. Bukkit returns false when the
     * meta does not apply to the item's material.
     */
    public boolean setItemMeta(ItemMeta m) {
        meta = m == null ? null : ((StandInItemMeta) m).clone();
        return true;
    }

    public boolean containsEnchantment(Enchantment e) { return meta != null && meta.hasEnchant(e); }

    public void addUnsafeEnchantment(Enchantment e, int level) {
        if (meta == null) meta = new StandInItemMeta();
        meta.addEnchant(e, level, true);
    }

    public boolean isSimilar(ItemStack o) {
        if (o == null) return false;
        if (o == this) return true;
        StandInItemMeta a = meta == null ? new StandInItemMeta() : meta, b = o.meta == null ? new StandInItemMeta() : o.meta;
        return type == o.type && a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && amount == s.amount && isSimilar(s);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            if (meta != null) c.meta = meta.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type.name());
        if (amount != 1) m.put("amount", amount);
        // The meta is written as the plain map from toMap, where Bukkit puts the ItemMeta object
        // itself.
        if (hasItemMeta()) m.put("meta", meta.toMap());
        return m;
    }

    public static ItemStack deserialize(Map<String, Object> m) {
        ItemStack s = new ItemStack(Material.valueOf(String.valueOf(m.get("type"))),
                m.get("amount") instanceof Number n ? n.intValue() : 1);
        if (m.get("meta") instanceof Map<?, ?> mm) s.meta = StandInItemMeta.fromMap(mm);
        return s;
    }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta.toMap() : "") + "}"; }
}
