/*
 * Holds one parsed custom mob definition and builds it from a configuration section. fromSection
 * reads each key with a default, puts a floor under the numeric stats, resolves the entity type
 * and category, and runs each string in the skills list through Skill.parse. The constructor then
 * clamps spawn chance and spawn radius and replaces a null category with ELITE. As a result, every
 * instance stays within those ranges whatever its source. All fields are final, and the skill list
 * is exposed read-only.
 */
package com.selmetix.custommob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;

/** custommobs.yml 中单个怪物定义。 */
public final class CustomMobDef {

    public enum Category {
        ELITE, BOSS, MINION;

        public static Category parse(String s) {
            // Null, blank and any unrecognised text all map to ELITE, so a misspelled category
            // silently produces an elite.
            if (s == null || s.isBlank()) return ELITE;
            String u = s.trim().toUpperCase(Locale.ROOT);
            return switch (u) {
                case "BOSS", "首领", "BOSS_ES" -> BOSS;
                case "MINION", "仆从", "MINIONS" -> MINION;
                default -> ELITE;
            };
        }
    }

    public final String id;
    public final EntityType type;
    public final String displayName;
    public final double health;
    public final double damage;
    public final double speed;
    public final boolean glowing;
    public final Category category;
    /** 是否允许漫游（定义 wander）。 */
    public final boolean wander;
    /** 是否允许贴近刷怪点（定义 near-spawn）。 */
    public final boolean nearSpawn;
    /** 自动刷怪概率，限制在 0~1。 */
    public final double spawnChance;
    public final int spawnRadius;
    public final List<Skill> skills;

    public CustomMobDef(String id, EntityType type, String displayName, double health, double damage,
                        double speed, boolean glowing, Category category, boolean wander, boolean nearSpawn,
                        double spawnChance, int spawnRadius, List<Skill> skills) {
        this.id = id;
        this.type = type;
        this.displayName = displayName;
        this.health = health;
        this.damage = damage;
        this.speed = speed;
        this.glowing = glowing;
        this.category = category == null ? Category.ELITE : category;
        this.wander = wander;
        this.nearSpawn = nearSpawn;
        // Clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
        this.spawnChance = Math.max(0, Math.min(1, spawnChance));
        // Clamped to 4..64, so 100 becomes 64 and 0 becomes 4.
        this.spawnRadius = Math.max(4, Math.min(64, spawnRadius));
        // This is a read-only view over the list passed in, not a copy.
        this.skills = Collections.unmodifiableList(skills);
    }

    public static CustomMobDef fromSection(String id, ConfigurationSection s) {
        return fromSection(id, s, Category.ELITE);
    }

    /**
     * defaultCat applies only when the section has no category key, and a null section yields null
     * instead of a definition.
     */
    public static CustomMobDef fromSection(String id, ConfigurationSection s, Category defaultCat) {
        if (s == null) return null;
        EntityType type;
        try {
            // An unknown or misspelled type name falls back to ZOMBIE instead of failing the load.
            type = EntityType.valueOf(s.getString("type", "ZOMBIE").toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            type = EntityType.ZOMBIE;
        }
        List<Skill> skills = new ArrayList<>();
        List<?> raw = s.getList("skills");
        if (raw != null) {
            for (Object o : raw) {
                // Non-string entries are skipped, and lines that Skill.parse rejects are dropped
                // without notice.
                if (o instanceof String line) {
                    Skill sk = Skill.parse(line);
                    if (sk != null) skills.add(sk);
                }
            }
        }
        Category cat = Category.parse(s.getString("category", defaultCat.name()));
        // The id is stored lowercased, while the display name defaults to the id exactly as given.
        return new CustomMobDef(
                id.toLowerCase(Locale.ROOT),
                type,
                s.getString("name", id),
                Math.max(1, s.getDouble("health", 40)),
                Math.max(0, s.getDouble("damage", 4)),
                Math.max(0.1, s.getDouble("speed", 0.25)),
                s.getBoolean("glowing", false),
                cat,
                s.getBoolean("wander", false),
                s.getBoolean("near-spawn", s.getBoolean("near_spawn", false)),
                s.getDouble("spawn-chance", s.getDouble("spawn_chance", 0.02)),
                s.getInt("spawn-radius", s.getInt("spawn_radius", 24)),
                skills);
    }

    public static final class Skill {
        public final String type;
        public final int cooldownTicks;
        public final double chance;
        public final String arg;

        public Skill(String type, int cooldownTicks, double chance, String arg) {
            this.type = type;
            this.cooldownTicks = cooldownTicks;
            this.chance = chance;
            this.arg = arg;
        }

        /**
         * Reads type:cooldownSeconds:chance:arg, with the type uppercased and every later part
         * optional.
         */
        public static Skill parse(String line) {
            if (line == null || line.isBlank()) return null;
            // With a limit of 4, the arg keeps any further colons, so x:5:0.3:a:b gives type X and
            // arg a:b.
            String[] p = line.trim().split(":", 4);
            if (p.length < 1) return null;
            String type = p[0].trim().toUpperCase(Locale.ROOT);
            int cdSec = p.length > 1 ? parseInt(p[1], 8) : 8;
            double chance = p.length > 2 ? parseDouble(p[2], 0.4) : 0.4;
            String arg = p.length > 3 ? p[3].trim() : "";
            // Seconds become ticks with a 20-tick floor, so 5 gives 100 and 0 gives 20; chance is
            // clamped to 0..1.
            return new Skill(type, Math.max(20, cdSec * 20), Math.max(0, Math.min(1, chance)), arg);
        }

        /**
         * Malformed text falls back to the supplied default instead of rejecting the skill.
         */
        private static int parseInt(String s, int def) {
            try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
        }

        private static double parseDouble(String s, double def) {
            try { return Double.parseDouble(s.trim()); } catch (Exception e) { return def; }
        }
    }
}
