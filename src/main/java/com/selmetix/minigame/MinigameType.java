/*
 * Lists the seven minigame modes, each with a command id, a display label and a description. from
 * turns typed input, including aliases, into a constant or null. isCombatMode marks three modes
 * that get survival rules in the session and listener.
 */
package com.selmetix.minigame;

import java.util.Locale;

/**
 * 小游戏模式。
 */
public enum MinigameType {
    /** 躲猫猫（躲避追捕）*/
    HIDESEEK("hideseek", "躲猫猫", "一人追捕，其余躲藏；时间到躲藏方胜"),
    /** 掘一死战 */
    SPLEEF("spleef", "掘一死战", "破坏脚下方块，掉下去淘汰"),
    /** 相扑（推落平台）*/
    SUMO("sumo", "相扑擂台", "把对手打出平台，最后一人获胜"),
    /** 烫手山芋（炸弹在玩家间传递）*/
    HOTPOTATO("hotpotato", "烫手山芋", "炸弹在玩家间传递，爆炸者淘汰"),

    // ───────── 战斗模式 ─────────
    /** 空岛战争 */
    SKYWARS("skywars", "空岛战争", "各自小岛出生，搜集物资，掉虚空或战败淘汰"),
    /** 起床战争 */
    BEDWARS("bedwars", "起床战争", "守床可复活，拆掉床后死亡即淘汰"),
    /** UHC 极限生存 */
    UHC("uhc", "UHC", "极限生存对战：无自然回血，边界收缩，最后一人获胜");

    /**
     * The lower-case key that from also accepts.
     */
    public final String id;
    public final String label;
    public final String desc;

    MinigameType(String id, String label, String desc) {
        this.id = id; this.label = label; this.desc = desc;
    }

    /**
     * Input is trimmed and lower-cased with Locale.ROOT before matching, so " SW " becomes "sw"
     * and gives SKYWARS; null input returns null.
     */
    public static MinigameType from(String raw) {
        if (raw == null) return null;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        switch (s) {
            case "hideseek":
            case "hide":
            case "躲猫猫":
            case "hs":
                return HIDESEEK;
            case "spleef":
            case "掘一死战":
            case "掘战": return SPLEEF;
            case "sumo":
            case "相扑":
            case "擂台": return SUMO;
            case "hotpotato":
            case "potato":
            case "烫手山芋":
            case "炸弹":
            case "tnttag": return HOTPOTATO;
            case "skywars":
            case "sw":
            case "空岛战争":
            case "空岛战": return SKYWARS;
            case "bedwars":
            case "bw":
            case "起床战争":
            case "起床": return BEDWARS;
            case "uhc":
            case "极限":
            case "极限生存": return UHC;
            default:
                // Falls back to the constant name; valueOf throws for unknown input such as "tag",
                // which is caught and returns null.
                try { return MinigameType.valueOf(s.toUpperCase(Locale.ROOT)); }
                catch (Exception ignore) { return null; }
        }
    }

    /**
     * 是否为战斗模式（空岛/起床/UHC）：
     * <ul>
     *   <li>走正常 SURVIVAL；</li>
     *   <li>保留饱食度消耗；</li>
     *   <li>允许破坏方块 / 掉落物品。</li>
     * </ul>
     */
    public boolean isCombatMode() {
        // True only for SKYWARS, BEDWARS and UHC.
        return this == SKYWARS || this == BEDWARS || this == UHC;
    }
}
