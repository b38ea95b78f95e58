// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the Bukkit API type of the same name: a named, typed world rule with its default. */
public final class GameRule<T> {
    /**
     * Only these eight rules exist here, so getByName gives null for any other vanilla rule name,
     * which Bukkit would resolve.
     */
    private static final Map<String, GameRule<?>> BY_NAME = new LinkedHashMap<>();
    public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = new GameRule<>("announceAdvancements", Boolean.class, true);
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle", Boolean.class, true);
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>("doMobSpawning", Boolean.class, true);
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("doWeatherCycle", Boolean.class, true);
    public static final GameRule<Boolean> FALL_DAMAGE = new GameRule<>("fallDamage", Boolean.class, true);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory", Boolean.class, false);
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mobGriefing", Boolean.class, true);
    public static final GameRule<Boolean> NATURAL_REGENERATION = new GameRule<>("naturalRegeneration", Boolean.class, true);

    private final String name;
    private final Class<T> type;
    private final T def;

    private GameRule(String name, Class<T> type, T def) {
        this.name = name;
        this.type = type;
        this.def = def;
        BY_NAME.put(name, this);
    }

    public static GameRule<?> getByName(String name) { return BY_NAME.get(name); }

    /**
     * Bukkit's GameRule carries no default value; in this stub each rule keeps one, which World
     * reads for a rule that was never set.
     */
    T defaultValue() { return def; }

    /** Parses a command-style value, or null when it does not fit the rule's type. */
    T parse(String value) {
        if (value == null) return null;
        if (type == Boolean.class) {
            return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false") ? type.cast(Boolean.valueOf(value)) : null;
        }
        try { return type.cast(Integer.valueOf(value.trim())); } catch (NumberFormatException e) { return null; }
    }

    @Override public String toString() { return "GameRule{key=" + name + ", type=" + type + "}"; }
}
