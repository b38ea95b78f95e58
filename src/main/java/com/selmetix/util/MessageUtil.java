/*
 * Formats and delivers chat text: colour codes are translated, messages that read as feature-off
 * notices are silently dropped, and the rest go out with or without the configured prefix. alert
 * builds violation lines from a config template for the console and for opted-in staff, and
 * broadcastOps sends only to players AdminAccess treats as admins; both route through send, so
 * they inherit the prefix and the drop filter.
 */
package com.selmetix.util;

import com.selmetix.SelmeTix;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Chat and alerts.
 */
public final class MessageUtil {

    private MessageUtil() {
    }

    /**
     * Null becomes an empty string; '&' colour codes become Bukkit's section-sign codes.
     */
    public static String color(String input) {
        if (input == null) {
            return "";
        }
        return ChatColor.translateAlternateColorCodes('&', input);
    }

    /** 「功能未开启」类提示整类不向玩家显示；「无法注册/登录/改密」文案除外 */
    public static boolean isFeatureDisabledTip(String message) {
        if (message == null || message.isBlank()) {
            return true;
        }
        // Translating before stripping removes both '&' and section-sign codes, so the phrase
        // matching sees only plain text.
        String plain = ChatColor.stripColor(color(message)).trim();
        if (plain.isEmpty()) {
            return true;
        }
        // These exceptions are tested before every suppression rule: "&c无法登录：功能未开启" returns false
        // here even though it also contains 功能未开启.
        if (plain.contains("无法注册") || plain.contains("无法登录") || plain.contains("无法改密")) {
            return false;
        }
        if (plain.contains("功能未开启") || plain.contains("功能未启用") || plain.contains("功能已关闭")) {
            return true;
        }
        if (plain.contains("模块未开启") || plain.contains("模块未启用") || plain.contains("模块不可用")) {
            return true;
        }
        if (plain.contains("系统未开启") || plain.contains("系统未启用")) {
            return true;
        }
        if (plain.contains("该功能未启用") || plain.contains("已由其它前置插件")) {
            return true;
        }
        if (plain.contains("总开关已关闭") || plain.contains("未在配置")
                || plain.contains("未在网站") || plain.contains("本插件已自动让出")) {
            return true;
        }
        if (plain.contains("已由") && plain.contains("接管")) {
            return true;
        }
        // Broad catch-all: any text containing either phrase is dropped unless an exception above
        // already returned false.
        if (plain.contains("未开启") || plain.contains("未启用")) {
            return true;
        }
        if (plain.contains("可在网站") && (plain.contains("打开") || plain.contains("开启") || plain.contains("开关"))) {
            return true;
        }
        if (plain.contains("网站「") && (plain.contains("可开") || plain.contains("分类"))) {
            return true;
        }
        if (plain.contains("功能可用") || plain.contains("SelmeTix 功能")) {
            return true;
        }
        if (plain.contains("GuardianUI") || plain.contains("专端 UI")
                || plain.contains("专端界面")) {
            return true;
        }
        if (plain.contains("未检测到") && (plain.contains("Mod") || plain.contains("UI") || plain.contains("模组"))) {
            return true;
        }
        if (plain.contains("模块开关") || plain.contains("假人不可用") || plain.contains("假人功能")) {
            return true;
        }
        // Anything not matched is treated as a normal message and shown.
        return false;
    }

    public static void send(CommandSender sender, String message) {
        if (sender == null || isFeatureDisabledTip(message)) {
            return;
        }
        // Requires SelmeTix.get() to be non-null. The prefix is joined before colouring so &
        // codes in both are translated.
        String prefix = SelmeTix.get().getConfig().getString("messages.prefix", "&8[&cSelmeTix&8]&r ");
        sender.sendMessage(color(prefix + message));
    }

    /**
     * Same drop filter as send, but no prefix is added.
     */
    public static void sendRaw(CommandSender sender, String message) {
        if (sender == null || isFeatureDisabledTip(message)) {
            return;
        }
        sender.sendMessage(color(message));
    }

    /**
     * playerName and check must be non-null, since String.replace throws on a null replacement; a
     * null detail becomes "-".
     */
    public static void alert(SelmeTix plugin, String playerName, String check, int vl, String detail) {
        String template = plugin.getConfig().getString("messages.alert",
                "&7{player} &8failed &c{check} &8x{vl} &7({detail})");
        String msg = template
                .replace("{player}", playerName)
                .replace("{check}", check)
                .replace("{vl}", String.valueOf(vl))
                .replace("{detail}", detail == null ? "-" : detail);

        // Console logging is controlled separately from in-game alerts, so it still runs when
        // settings.alerts is false; colours are stripped for the log.
        if (plugin.getConfig().getBoolean("settings.console-log", true)) {
            plugin.getLogger().info(ChatColor.stripColor(color(msg)));
        }

        if (!plugin.getConfig().getBoolean("settings.alerts", true)) {
            return;
        }

        // Each recipient needs selmetix.alerts and must not have alerts turned off in its stored
        // player data.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!online.hasPermission("selmetix.alerts")) {
                continue;
            }
            if (plugin.getDataManager().get(online.getUniqueId()).isAlertsDisabled()) {
                continue;
            }
            send(online, msg);
        }
    }

    /** 仅向服务器管理员发送 */
    public static void broadcastOps(SelmeTix plugin, String message) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (AdminAccess.isServerAdmin(online)) {
                send(online, message);
            }
        }
    }
}
