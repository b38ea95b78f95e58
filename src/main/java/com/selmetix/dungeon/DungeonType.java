/*
 * Describes one dungeon template as a set of public settings: party size, time limit, lives, entry
 * fee, cooldown, rewards, stage list, inventory rule and mob health multiplier. It also supplies
 * four built-in presets. Each preset factory builds a fresh instance from the field defaults and
 * then overwrites them, so callers may edit what they get without affecting later calls.
 * defaults() gathers all four presets in a fixed order, and starter() hands out the ruins preset.
 */
package com.selmetix.dungeon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 副本模板（多模板抽象）。 */
public final class DungeonType {
    /**
     * The constructor lowercases this with Locale.ROOT, so 'Ruins' and 'ruins' give the same id;
     * it is final, unlike every other field.
     */
    public final String id;
    public String displayName;
    public String description = "";
    /** 副本主题：ruins / crypt / fortress / ice … */
    public String theme = "ruins";
    public int minPlayers = 1;
    public int maxPlayers = 4;
    public int timeLimitSec = 600;
    public int lives = 3;
    public double entryFee = 0;
    public int cooldownSec = 120;
    public double rewardMoney = 200;
    public int rewardXp = 40;
    /**
     * Presets assign List.of(...) here and to stages, and such lists cannot be modified, so adding
     * to a preset's rewards or stages throws UnsupportedOperationException; only an instance built
     * by the constructor alone starts with growable ArrayLists. Reward entries take the form item
     * name, colon, count, as in GOLDEN_APPLE:2.
     */
    public List<String> rewardItems = new ArrayList<>();
    public List<DungeonStage> stages = new ArrayList<>();
    /** 死亡是否保留背包 */
    public boolean keepInventory = true;
    /** 副本怪物血量倍率 */
    public double mobHealthMult = 1.0;

    /**
     * A null id throws NullPointerException from toLowerCase; the display name starts as the id in
     * its original case until a preset overwrites it.
     */
    public DungeonType(String id) { this.id = id.toLowerCase(Locale.ROOT); this.displayName = id; }

    // ---------------- 预设副本 ----------------

    public static List<DungeonType> defaults() {
        // Builds new instances on each call and returns them in an unmodifiable list.
        return List.of(ruins(), crypt(), fortress(), iceCave());
    }

    /** 新手模板：8 分钟、单人友好。 */
    public static DungeonType starter() {
        // Delegates to ruins(), so it returns a new copy with the ruins settings, including its
        // 480-second limit.
        return ruins();
    }

    /** 1. 废墟试炼（新手，1-4 人，8 分钟） */
    public static DungeonType ruins() {
        DungeonType t = new DungeonType("ruins");
        t.displayName = "废墟试炼";
        t.description = "清剿废墟中的亡灵，击败尸王";
        t.theme = "ruins";
        t.minPlayers = 1; t.maxPlayers = 4;
        t.timeLimitSec = 8 * 60;
        t.lives = 3;
        t.entryFee = 50;
        t.cooldownSec = 60;
        t.rewardMoney = 300; t.rewardXp = 50;
        t.rewardItems = List.of("GOLDEN_APPLE:2", "IRON_INGOT:16", "EXPERIENCE_BOTTLE:8");
        t.stages = List.of(
                DungeonStage.killMobs("清剿僵尸", "ZOMBIE", 8),
                DungeonStage.killMobs("清除骷髅", "SKELETON", 6),
                DungeonStage.killBoss("击败尸王", "ZOMBIE", "§c尸王"));
        return t;
    }

    /** 2. 地下墓穴（1-5 人，10 分钟，4 命） */
    public static DungeonType crypt() {
        DungeonType t = new DungeonType("crypt");
        t.displayName = "地下墓穴";
        t.description = "深入黑暗墓穴，坚持防守并斩杀巫妖";
        t.theme = "crypt";
        t.minPlayers = 1; t.maxPlayers = 5;
        t.timeLimitSec = 10 * 60;
        t.lives = 4;
        t.entryFee = 80;
        t.cooldownSec = 90;
        t.rewardMoney = 450; t.rewardXp = 80;
        // Monsters here get 1.2 times health, against the default 1.0 that ruins keeps by never
        // setting this field.
        t.mobHealthMult = 1.2;
        t.rewardItems = List.of("DIAMOND:2", "GOLDEN_APPLE:3", "ENDER_PEARL:4");
        t.stages = List.of(
                DungeonStage.killMobs("清扫尸壳", "ZOMBIE", 10),
                DungeonStage.survive("守住祭坛", "SKELETON", 45),
                DungeonStage.clear("肃清余孽", "ZOMBIE", 12),
                DungeonStage.killBoss("斩杀巫妖", "WITHER_SKELETON", "§5巫妖"));
        return t;
    }

    /** 3. 熔岩要塞（2-5 人，12 分钟，3 命） */
    public static DungeonType fortress() {
        DungeonType t = new DungeonType("fortress");
        t.displayName = "熔岩要塞";
        t.description = "闯过烈焰守卫，击败熔岩领主";
        t.theme = "fortress";
        t.minPlayers = 2; t.maxPlayers = 5;
        t.timeLimitSec = 12 * 60;
        t.lives = 3;
        t.entryFee = 120;
        t.cooldownSec = 120;
        t.rewardMoney = 600; t.rewardXp = 100;
        t.mobHealthMult = 1.4;
        t.rewardItems = List.of("NETHERITE_SCRAP:2", "GOLDEN_APPLE:4", "BLAZE_ROD:8");
        t.stages = List.of(
                DungeonStage.killMobs("烈焰先锋", "BLAZE", 8),
                DungeonStage.killMobs("岩浆怪群", "MAGMA_CUBE", 10),
                DungeonStage.survive("岩浆防线", "BLAZE", 40),
                DungeonStage.killBoss("熔岩领主", "MAGMA_CUBE", "§6熔岩领主"));
        return t;
    }

    /** 4. 冰窟猎场（1-4 人，9 分钟） */
    public static DungeonType iceCave() {
        // The id is 'ice', not the method name, and matches the theme.
        DungeonType t = new DungeonType("ice");
        t.displayName = "冰窟猎场";
        t.description = "在冰雪洞窟中狩猎，挑战霜冻巨兽";
        t.theme = "ice";
        t.minPlayers = 1; t.maxPlayers = 4;
        t.timeLimitSec = 9 * 60;
        t.lives = 3;
        t.entryFee = 70;
        t.cooldownSec = 75;
        t.rewardMoney = 380; t.rewardXp = 70;
        t.mobHealthMult = 1.15;
        t.rewardItems = List.of("PACKED_ICE:16", "DIAMOND:1", "COOKED_BEEF:16");
        t.stages = List.of(
                DungeonStage.killMobs("冰原流浪者", "STRAY", 8),
                DungeonStage.killMobs("极地蜘蛛", "SPIDER", 8),
                DungeonStage.survive("暴风雪", "STRAY", 35),
                DungeonStage.killBoss("霜冻巨兽", "POLAR_BEAR", "§b霜冻巨兽"));
        return t;
    }
}
