/*
 * Handles client-sent xray and similar reports through the same gate, message, action and flag
 * sequence as the storage ESP check, with two differences: a second bypass permission is honoured
 * and there is no rate threshold, so every report that passes the gates is flagged. featureKey
 * picks the feature name that both selects the runtime message and leads the flag detail.
 */
package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;
import com.selmetix.util.MessageUtil;
import com.selmetix.vac.VacServerRuntime;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * 处理客户端上报的矿透/透视检测结果。
 */
public final class XrayCheck extends Check {

    public XrayCheck(SelmeTix plugin) {
        super(plugin, "Xray", "xray");
    }

    public void handleClientReport(Player player, PlayerData data, int bePerSecond, String report) {
        if (!isEnabled()) return;
        if (plugin.getCloudClient() != null && plugin.getCloudClient().enabled() && !plugin.getCloudClient().isAcReady()) {
            return;
        }
        if (data.isExempt() || player.hasPermission("selmetix.bypass")
                || player.hasPermission("selmetix.vac.bypass")) return;
        if (data.joinedRecently(3_000)) return;

        VacServerRuntime runtime = VacServerRuntime.get();
        String feature = featureKey(report);
        // The runtime message is always requested as a module report, keyed by the detected
        // feature.
        String message = runtime != null ? runtime.messageFor("xray", true, feature) : null;
        if (message == null || message.isBlank()) {
            message = plugin.getConfig().getString(
                    "checks.xray.message",
                    "&c[VAC] 检测到你开启了 &e矿透(Xray)&c，请立即关闭。");
        }
        String action = runtime != null ? runtime.action("xray") : "";
        if (action == null || action.isBlank()) {
            action = plugin.getConfig().getString("checks.xray.action", "kick");
        }
        if (action == null) action = "kick";
        action = action.toLowerCase();

        int warnLevel = runtime != null
                ? runtime.warnVl("xray", cfgInt("warn-vl", 2))
                : cfgInt("warn-vl", 2);
        flag(player, data, "feature=" + feature + (report == null || report.isBlank() ? "" : " " + report),
                Math.max(1, warnLevel));

        // The kick is deferred to a scheduler task that first checks the player is still online;
        // other actions fall back to a warning through the VAC bridge when it exists.
        if ("kick".equals(action) && message != null && !message.isBlank()) {
            final String kickMessage = message;
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    player.kickPlayer(MessageUtil.color(kickMessage));
                }
            });
        } else if (message != null && !message.isBlank() && plugin.getVacBridge() != null) {
            plugin.getVacBridge().sendWarn(player, message);
        }
    }

    /**
     * Matching is case-insensitive and runs in order, so a report naming both wallhack and cave
     * maps to wallhack, "BlockESP" maps to blockesp, and null or unmatched text falls back to
     * xray.
     */
    private static String featureKey(String report) {
        if (report == null) return "xray";
        String lower = report.toLowerCase();
        if (lower.contains("wallhack")) return "wallhack";
        if (lower.contains("cave")) return "caveesp";
        if (lower.contains("block-esp") || lower.contains("blockesp")) return "blockesp";
        return "xray";
    }
}
