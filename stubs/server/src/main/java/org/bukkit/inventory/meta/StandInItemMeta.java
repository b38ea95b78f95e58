// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.map.MapView;

/** Stand-in runtime implementation of Bukkit's ItemMeta, Damageable, MapMeta and BlockStateMeta (one class for every item). */
public class StandInItemMeta implements Damageable, MapMeta, BlockStateMeta {
    private String displayName;
    private List<String> lore;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private int damage;
    private int mapId = -1;
    private BlockState blockState;
    /** The item's material (set by ItemStack.getItemMeta), for the default block state. */
    public Material material;

    public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }
    public String getDisplayName() { return displayName == null ? "" : displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> l) { lore = l == null ? null : new ArrayList<>(l); }
    public boolean hasEnchant(Enchantment e) { return enchants.containsKey(e); }

    /**
     * The level is stored whatever ignoreLevelRestriction says. Bukkit returns false for a level
     * outside the enchantment's range unless that flag is true.
     */
    public boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) {
        Integer old = enchants.put(e, level);
        return old == null || old != level;
    }

    public boolean removeEnchant(Enchantment e) { return enchants.remove(e) != null; }
    public void addItemFlags(ItemFlag... f) { flags.addAll(List.of(f)); }
    public void removeItemFlags(ItemFlag... f) { List.of(f).forEach(flags::remove); }
    public int getDamage() { return damage; }
    public void setDamage(int d) { damage = d; }
    public void setMapView(MapView v) { mapId = v == null ? -1 : v.getId(); }
    public void setMapId(int id) { mapId = id; }
    public int getMapId() { return mapId; }

    public boolean hasBlockState() { return blockState != null; }
    public BlockState getBlockState() { return blockState != null ? blockState : BlockState.of(material); }
    public void setBlockState(BlockState s) { blockState = s; }

    /** Runtime: the meta as plain YAML-friendly values (used by ItemStack.serialize). */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (displayName != null) m.put("display-name", displayName);
        if (lore != null) m.put("lore", new ArrayList<>(lore));
        if (!enchants.isEmpty()) {
            Map<String, Object> en = new LinkedHashMap<>();
            enchants.forEach((e, l) -> en.put(e.getName(), l));
            m.put("enchants", en);
        }
        if (!flags.isEmpty()) m.put("ItemFlags", flags.stream().map(Enum::name).toList());
        if (damage != 0) m.put("Damage", damage);
        if (mapId >= 0) m.put("map-id", mapId);
        return m;
    }

    /** Runtime: reads what {@link #toMap()} wrote. */
    public static StandInItemMeta fromMap(Map<?, ?> m) {
        StandInItemMeta meta = new StandInItemMeta();
        if (m.get("display-name") != null) meta.displayName = m.get("display-name").toString();
        if (m.get("lore") instanceof List<?> l) meta.lore = new ArrayList<>(l.stream().map(String::valueOf).toList());
        if (m.get("enchants") instanceof Map<?, ?> en) en.forEach((k, v) -> {
            Enchantment e = Enchantment.getByName(String.valueOf(k));
            if (e != null) meta.enchants.put(e, ((Number) v).intValue());
        });
        if (m.get("ItemFlags") instanceof List<?> fl) fl.forEach(f -> meta.flags.add(ItemFlag.valueOf(String.valueOf(f))));
        if (m.get("Damage") instanceof Number n) meta.damage = n.intValue();
        if (m.get("map-id") instanceof Number n) meta.mapId = n.intValue();
        return meta;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta c = (StandInItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.enchants = new LinkedHashMap<>(enchants);
            c.flags = EnumSet.copyOf(flags);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && flags.equals(m.flags) 
                && damage == m.damage && mapId == m.mapId;
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, enchants, flags, damage, mapId); }

    /** Runtime: true when the meta holds nothing (an item with empty meta is similar to one with none). */
    public boolean isEmpty() { return blockState == null && equals(new StandInItemMeta()); }
}
