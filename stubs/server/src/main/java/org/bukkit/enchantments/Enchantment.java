// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Stand-in for the Bukkit API type of the same name: the vanilla enchantments, looked up by their modern names. */
public final class Enchantment {
    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();
    static {
        for (String n : ("PROTECTION FIRE_PROTECTION FEATHER_FALLING BLAST_PROTECTION PROJECTILE_PROTECTION RESPIRATION AQUA_AFFINITY "
                + "THORNS DEPTH_STRIDER SOUL_SPEED SWIFT_SNEAK SHARPNESS SMITE BANE_OF_ARTHROPODS KNOCKBACK FIRE_ASPECT LOOTING "
                + "SWEEPING_EDGE EFFICIENCY FORTUNE POWER PUNCH FLAME INFINITY LUCK_OF_THE_SEA LOYALTY IMPALING "
                + "RIPTIDE CHANNELING MULTISHOT QUICK_CHARGE PIERCING MENDING BINDING_CURSE VANISHING_CURSE").split(" ")) new Enchantment(n);
    }
    public static final Enchantment UNBREAKING = new Enchantment("UNBREAKING");
    public static final Enchantment LURE = new Enchantment("LURE");
    public static final Enchantment SILK_TOUCH = new Enchantment("SILK_TOUCH");
    public static final Enchantment FROST_WALKER = new Enchantment("FROST_WALKER");

    private final String name;

    private Enchantment(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public String getName() { return name; }

    public static Enchantment getByName(String name) {
        return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }

    @Override public String toString() { return name; }
}
