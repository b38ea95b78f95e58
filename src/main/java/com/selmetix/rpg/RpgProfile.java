package com.selmetix.rpg;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

/**
 * One player's RPG state. RpgService loads and saves it; maxMana, abilityReadyAt and powerShot
 * are not stored.
 */
public final class RpgProfile {
    public final UUID id;
    public int level = 1;
    public double xp;
    public int skillPoints;
    public int strength, agility, vitality, intellect;
    public String heroClass = "";
    public String job = "";
    public int jobLevel = 1;
    public double jobXp;
    public double mana = 50;
    public double maxMana = 50;
    public boolean dirty;
    /** Epoch ms when the class ability may be cast again. */
    public long abilityReadyAt;
    /** Set by the archer ability; consumed by the next arrow hit. */
    public boolean powerShot;
    public final Map<RpgSkillType, Integer> skillLevels = new EnumMap<>(RpgSkillType.class);
    public final Map<RpgSkillType, Double> skillXp = new EnumMap<>(RpgSkillType.class);

    public RpgProfile(UUID id) {
        this.id = id;
    }

    /** Skills start at level 1. */
    public int skillLevel(RpgSkillType type) {
        return skillLevels.getOrDefault(type, 1);
    }

    public double skillXpOf(RpgSkillType type) {
        return skillXp.getOrDefault(type, 0.0);
    }

    public String heroLabel() {
        return switch (heroClass == null ? "" : heroClass) {
            case "warrior" -> "战士";
            case "mage" -> "法师";
            case "archer" -> "射手";
            case "assassin" -> "刺客";
            case "paladin" -> "圣骑士";
            case "necromancer" -> "死灵法师";
            default -> "未转职";
        };
    }

    public String jobLabel() {
        return switch (job == null ? "" : job) {
            case "miner" -> "矿工";
            case "lumber" -> "伐木工";
            case "farmer" -> "农夫";
            case "hunter" -> "猎人";
            case "fisher" -> "渔夫";
            case "digger" -> "掘土工";
            case "builder" -> "建筑师";
            case "smith" -> "铁匠";
            case "enchanter" -> "附魔师";
            case "brewer" -> "炼金师";
            default -> "无";
        };
    }
}
