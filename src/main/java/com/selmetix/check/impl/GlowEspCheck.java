/*
 * Turns a glow/ESP report sent by the client into a flag followed by a kick or a warning.
 * handleClientReport passes the report through a chain of early returns: check enabled, cloud
 * client ready, no exemption or bypass permission, and a 3-second grace after joining. It then
 * keeps the report if it is a module report or its glow rate reaches the threshold. Message,
 * action and warning VL come from VacServerRuntime when one exists, otherwise from config. A kick
 * is scheduled onto the server thread, and any other action sends a warning through the VAC
 * bridge.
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
 * Reacts to glow/ESP reports from the client: module reports are always actioned,
 * plain glow counts only above the configured per-second threshold.
 */
public final class GlowEspCheck extends Check {

    public GlowEspCheck(SelmeTix plugin) {
        super(plugin, "GlowESP", "glow_esp");
    }

    public void handleClientReport(Player player, PlayerData data, int glowPerSec, String report) {
        if (!isEnabled()) {
            return;
        }
        // Reports are dropped only while a cloud client exists and is enabled but not yet ready; a
        // null or disabled cloud client lets them through.
        if (plugin.getCloudClient() != null
                && plugin.getCloudClient().enabled()
                && !plugin.getCloudClient().isAcReady()) {
            return;
        }
        if (data.isExempt() || player.hasPermission("selmetix.bypass")) {
            return;
        }
        if (data.joinedRecently(3000L)) {
            return;
        }
        boolean moduleReport = isModuleReport(report);
        int threshold = cfgInt("max-glow-per-sec", 80);
        // With the default threshold of 80, a rate of 79 returns here and 80 goes on; a module
        // report goes on at any rate, even 0.
        if (!moduleReport && glowPerSec < threshold) {
            return;
        }
        String feature = featureKey(report);
        VacServerRuntime runtime = VacServerRuntime.get();
        String message = runtime != null
                ? runtime.messageFor("glow_esp", moduleReport, feature)
                : null;
        if (message == null || message.isBlank()) {
            message = plugin.getConfig().getString("checks.glow_esp.message",
                    "&c[VAC] 检测到疑似ESP/发光透视行为，请关闭相关外挂/Mod。");
        }
        // A missing runtime gives "", and a blank runtime action also falls back to config, whose
        // default is "kick".
        String action = runtime != null ? runtime.action("glow_esp") : "";
        if (action == null || action.isBlank()) {
            action = plugin.getConfig().getString("checks.glow_esp.action", "kick");
        }
        // Keeps action non-null before toLowerCase below.
        if (action == null) {
            action = "kick";
        }
        String a = action.toLowerCase();
        int warnVl = runtime != null
                ? runtime.warnVl("glow_esp", cfgInt("warn-vl", 2))
                : cfgInt("warn-vl", 2);
        // Module reports are logged with their feature key and raw report, others with the glow
        // rate plus the report when it is non-blank; the VL is at least 1 even if config gives 0
        // or less.
        flag(player, data, moduleReport
                ? "module=" + feature + " " + (report == null ? "" : report)
                : "glow/s=" + glowPerSec + (report != null && !report.isBlank() ? " " + report : ""),
                Math.max(1, warnVl));
        // Only "kick", in any letter case, kicks; any other value, including an unknown one, falls
        // to the warning branch, which does nothing when the bridge is null. The kick runs through
        // runTask on the main thread and checks isOnline first, since the player may leave before
        // the task runs.
        if ("kick".equals(a) && message != null && !message.isBlank()) {
            final String finalMessage = message;
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    player.kickPlayer(MessageUtil.color(finalMessage));
                }
            });
        } else if (message != null && !message.isBlank() && plugin.getVacBridge() != null) {
            plugin.getVacBridge().sendWarn(player, message);
        }
    }

    private static boolean isModuleReport(String report) {
        if (report == null || report.isBlank()) {
            return false;
        }
        String lower = report.toLowerCase();
        // Matching is on the lowercased text, so "Module=ESP" and "METEOR=1" both count.
        return lower.contains("module=") || lower.contains("feature=") || lower.contains("meteor=1");
    }

    private static String featureKey(String report) {
        if (report == null) {
            return "esp";
        }
        String lower = report.toLowerCase();
        // Tests run in order, so a report naming both tracers and nametags maps to "tracers"; a
        // null, blank or unmatched report gives "esp".
        if (lower.contains("tracers") || lower.contains("tracer")) {
            return "tracers";
        }
        if (lower.contains("nametag")) {
            return "nametags";
        }
        return "esp";
    }
}
