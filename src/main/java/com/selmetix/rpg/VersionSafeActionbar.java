package com.selmetix.rpg;

import org.bukkit.entity.Player;

/**
 * 动作栏提示：Paper 的 sendActionBar，否则 Spigot 的 ACTION_BAR（反射），都没有就不显示（不退回聊天）。
 */
public final class VersionSafeActionbar {

    private VersionSafeActionbar() {}

    /** text 已是 § 颜色码；从不抛异常。 */
    public static void send(Player p, String text) {
        if (p == null || text == null) return;
        try {
            p.sendActionBar(text);
            return;
        } catch (Throwable ignored) {
        }
        try {
            Class<?> type = Class.forName("net.md_5.bungee.api.ChatMessageType");
            Class<?> base = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            Object parts = Class.forName("net.md_5.bungee.api.chat.TextComponent")
                    .getMethod("fromLegacyText", String.class).invoke(null, text);
            Player.Spigot.class.getMethod("sendMessage", type, base.arrayType())
                    .invoke(p.spigot(), type.getField("ACTION_BAR").get(null), parts);
        } catch (Throwable ignored) {
        }
    }
}
