/*
 * Immutable stage definition whose constructor normalises input. A null title becomes a default
 * label, mobType is uppercased for EntityType lookup, a null boss name becomes empty, and amount
 * is at least 1. The factories fix the kind. killBoss always uses amount 1, and survive without a
 * mob type uses ZOMBIE.
 */
package com.selmetix.dungeon;

import java.util.Locale;

/*
 * 副本 ⇒ 阶段 ⇒ 目标。每阶段都有自己的刷怪/计数规则。
 *
 * 支持的目标类型：
 *  - KILL_MOBS：击杀指定类型的小怪 amount 只
 *  - KILL_BOSS：生成一个 boss（类型 + 名字），击杀后视为完成
 *  - SURVIVE：存活 amount 秒，期间会持续刷怪
 *  - CLEAR：清空场内小怪（amount 为刷怪数）
 */
public final class DungeonStage {
    public enum Kind {KILL_MOBS, KILL_BOSS, SURVIVE, CLEAR}

    public final Kind kind;
    public final String title;          // 阶段显示名
    public final String mobType;        // 刷怪类型（EntityType 名，已转大写）
    public final String bossName;
    public final int amount;            // KILL_MOBS=击杀数, SURVIVE=秒数

    public DungeonStage(Kind kind, String title, String mobType, String bossName, int amount) {
        this.kind = kind;
        this.title = title == null ? "目标" : title;
        // The root locale keeps uppercasing the same whatever the server's default locale is.
        this.mobType = mobType == null ? "" : mobType.toUpperCase(Locale.ROOT);
        this.bossName = bossName == null ? "" : bossName;
        // Zero or negative values become 1; survive with 0 seconds stores 1.
        this.amount = Math.max(1, amount);
    }

    public static DungeonStage killMobs(String title, String type, int amount) {
        return new DungeonStage(Kind.KILL_MOBS, title, type, null, amount);
    }

    public static DungeonStage killBoss(String title, String type, String name) {
        return new DungeonStage(Kind.KILL_BOSS, title, type, name, 1);
    }

    public static DungeonStage survive(String title, int seconds) {
        return new DungeonStage(Kind.SURVIVE, title, "ZOMBIE", null, seconds);
    }

    public static DungeonStage survive(String title, String mob, int seconds) {
        return new DungeonStage(Kind.SURVIVE, title, mob, null, seconds);
    }

    public static DungeonStage clear(String title, String type, int spawnCount) {
        return new DungeonStage(Kind.CLEAR, title, type, null, spawnCount);
    }
}
