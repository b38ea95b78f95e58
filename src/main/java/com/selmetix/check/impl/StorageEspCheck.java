/*
 * Turns client-sent storage ESP reports into violations. A report must pass gates for the enabled
 * check, cloud readiness, exemption, bypass permission and a three-second join grace, then either
 * name a module or carry a bePerSecond at or above max-be-per-sec. Message, action and warn level
 * come from VacServerRuntime when it exists and from the plugin config otherwise, and the result
 * is a flag followed by a kick or a warning.
 */
package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;
import com.selmetix.util.MessageUtil;
import com.selmetix.vac.VacServerRuntime;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class StorageEspCheck extends Check {

    public StorageEspCheck(SelmeTix plugin) {
        super(plugin, "StorageESP", "storage_esp");
    }

    public void handleClientReport(Player player, PlayerData data, int bePerSecond, String report) {
        if (!isEnabled()) return;
        // Reports are dropped only while a cloud client exists, is enabled and is not yet ready;
        // with no cloud client this gate stays open.
        if (plugin.getCloudClient() != null && plugin.getCloudClient().enabled() && !plugin.getCloudClient().isAcReady()) {
            return;
        }
        if (data.isExempt() || player.hasPermission("selmetix.bypass")) return;
        if (data.joinedRecently(3_000)) return;

        boolean moduleReport = isModuleReport(report);
        int maxBePerSec = cfgInt("max-be-per-sec", 48);
        // A module report skips the rate threshold; otherwise, with the default 48, a rate of 47
        // returns and 48 goes on.
        if (!moduleReport && bePerSecond < maxBePerSec) {
            return;
        }

        VacServerRuntime runtime = VacServerRuntime.get();
        String message = runtime != null ? runtime.messageFor("storage_esp", moduleReport, "storage") : null;
        if (message == null || message.isBlank()) {
            message = plugin.getConfig().getString(
                    "checks.storage_esp.message",
                    "&c[VAC] 检测到疑似存储ESP行为，请关闭相关外挂/Mod。");
        }
        String action = runtime != null ? runtime.action("storage_esp") : "";
        if (action == null || action.isBlank()) {
            action = plugin.getConfig().getString("checks.storage_esp.action", "kick");
        }
        if (action == null) action = "kick";
        action = action.toLowerCase();

        int warnLevel = runtime != null
                ? runtime.warnVl("storage_esp", cfgInt("warn-vl", 2))
                : cfgInt("warn-vl", 2);
        flag(player, data,
                moduleReport
                        ? "module=storage-esp " + (report == null ? "" : report)
                        : "be/s=" + bePerSecond + (report == null || report.isBlank() ? "" : " " + report),
                Math.max(1, warnLevel));

        // The kick runs as a scheduler task, and the online check covers a player who left before
        // it ran; any action other than kick only sends a warning, and only when the VAC bridge
        // exists.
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

    private static boolean isModuleReport(String report) {
        if (report == null || report.isBlank()) return false;
        String lower = report.toLowerCase();
        return lower.contains("module=") || lower.contains("feature=") || lower.contains("meteor=1");
    }
}
