// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.inventory.meta;

/** Stand-in for the Bukkit API type of the same name. */
public interface Damageable extends ItemMeta {
    int getDamage();
    void setDamage(int damage);
}
