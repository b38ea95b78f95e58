// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.NamespacedKey;

/** Stand-in for the Bukkit API type of the same name: the vanilla effect types, looked up by their modern names. */
public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();
    static {
        for (String n : ("SLOWNESS MINING_FATIGUE STRENGTH INSTANT_HEALTH INSTANT_DAMAGE JUMP_BOOST NAUSEA REGENERATION RESISTANCE "
                + "WATER_BREATHING INVISIBILITY BLINDNESS HUNGER WEAKNESS POISON WITHER HEALTH_BOOST ABSORPTION SATURATION GLOWING "
                + "LUCK UNLUCK CONDUIT_POWER DOLPHINS_GRACE BAD_OMEN HERO_OF_THE_VILLAGE DARKNESS").split(" ")) new PotionEffectType(n);
    }
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType HASTE = new PotionEffectType("HASTE");
    public static final PotionEffectType FIRE_RESISTANCE = new PotionEffectType("FIRE_RESISTANCE");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("NIGHT_VISION");
    public static final PotionEffectType LEVITATION = new PotionEffectType("LEVITATION");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("SLOW_FALLING");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public String getName() { return name; }

    public static PotionEffectType getByName(String name) {
        return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }

    public static PotionEffectType getByKey(NamespacedKey key) {
        return key == null || !"minecraft".equals(key.getNamespace()) ? null : getByName(key.getKey());
    }

    @Override public String toString() { return name; }
}
