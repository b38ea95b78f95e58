// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

/** Stand-in for the Bukkit API type of the same name; the one implementation is {@link StandInItemMeta}. */
public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    boolean hasEnchant(Enchantment e);
    boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction);
    boolean removeEnchant(Enchantment e);
    void addItemFlags(ItemFlag... flags);
    void removeItemFlags(ItemFlag... flags);
    ItemMeta clone();
}
