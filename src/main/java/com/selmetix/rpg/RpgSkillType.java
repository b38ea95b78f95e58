package com.selmetix.rpg;

import java.util.Locale;

import org.bukkit.Material;

/**
 * The eleven skill lines. name() is the key stored in the "rpg" document, so constants must not
 * be renamed.
 */
public enum RpgSkillType {
    MINING("挖矿", Material.IRON_PICKAXE, "挖掘矿石 · 双倍掉落"),
    WOODCUTTING("伐木", Material.IRON_AXE, "砍伐原木 · 双倍掉落"),
    FARMING("农作", Material.WHEAT, "收获成熟作物 · 双倍掉落"),
    EXCAVATION("挖掘", Material.IRON_SHOVEL, "挖泥土沙砾 · 双倍掉落"),
    FISHING("钓鱼", Material.FISHING_ROD, "钓上鱼获 · 双倍掉落"),
    FIGHTING("战斗", Material.IRON_SWORD, "近战击杀 · 伤害与暴击"),
    ARCHERY("箭术", Material.BOW, "远程命中 · 弓箭伤害"),
    DEFENSE("防御", Material.SHIELD, "承受伤害 · 减伤与生命"),
    AGILITY("敏捷", Material.FEATHER, "摔落与疾跑 · 移速"),
    ENCHANTING("附魔", Material.ENCHANTING_TABLE, "附魔物品 · 魔力上限"),
    ALCHEMY("炼金", Material.BREWING_STAND, "取出药水 · 魔力回复");

    public final String label;
    public final Material icon;
    public final String desc;

    RpgSkillType(String label, Material icon, String desc) {
        this.label = label;
        this.icon = icon;
        this.desc = desc;
    }

    /** Case-insensitive by name; null for an unknown or null name. */
    public static RpgSkillType from(String name) {
        if (name == null) return null;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
