/*
 * Acts on a client report of a cheat client. A report with Vape markers skips the enabled and
 * cloud-readiness gates, is always kicked and uses the vape-message text. Any other report needs
 * the config key enabled (default false), isEnabled, and a ready cloud client. Exemption or either
 * bypass permission stops every report, Vape included. The flag, kick and warning steps work as in
 * GlowEspCheck.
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
 * Reacts to MeteorClient module usage reported by the client.
 *
 * <p>Vape reports are handled even when the check is disabled and always kick.</p>
 */
public final class MeteorClientCheck extends Check {

    public MeteorClientCheck(SelmeTix plugin) {
        super(plugin, "MeteorClient", "meteor_client");
    }

    public void handleClientReport(Player player, PlayerData data, int count, String report) {
        String reason = report == null ? "" : report;
        // The first two markers are case-sensitive; the lowercased test catches "vape" anywhere,
        // including inside "feature=vape".
        boolean vapeReport = reason.contains("feature=vape")
                || reason.contains("injector=1")
                || reason.toLowerCase().contains("vape");
        // A non-Vape report needs both the raw config key checks.meteor_client.enabled (default
        // false) and isEnabled().
        if (!vapeReport && !plugin.getConfig().getBoolean("checks.meteor_client.enabled", false)) {
            return;
        }
        if (!vapeReport && !isEnabled()) {
            return;
        }
        if (!vapeReport && plugin.getCloudClient() != null
                && plugin.getCloudClient().enabled()
                && !plugin.getCloudClient().isAcReady()) {
            return;
        }
        if (data.isExempt() || player.hasPermission("selmetix.bypass")
                || player.hasPermission("selmetix.vac.bypass")) {
            return;
        }
        VacServerRuntime runtime = VacServerRuntime.get();
        String message = runtime != null ? runtime.messageFor("meteor_client", true, "meteor") : null;
        // A non-blank vape-message replaces the runtime message. If both are blank, the report is
        // only flagged, with no kick or warning.
        if (vapeReport) {
            String vapeMsg = plugin.getConfig().getString("checks.meteor_client.vape-message",
                    "&c[VAC] 检测到注入式作弊客户端（Vape），已断开。");
            if (vapeMsg != null && !vapeMsg.isBlank()) {
                message = vapeMsg;
            }
        }
        String action = runtime != null ? runtime.action("meteor_client") : "";
        if (action == null || action.isBlank()) {
            action = plugin.getConfig().getString("checks.meteor_client.action", "kick");
        }
        // Vape reports are always kicked, whatever the runtime or config action says.
        if (vapeReport) {
            action = "kick";
        }
        if (action == null) {
            action = "kick";
        }
        String a = action.toLowerCase();
        int warnVl = runtime != null
                ? runtime.warnVl("meteor_client", cfgInt("warn-vl", 5))
                : cfgInt("warn-vl", 5);
        // A blank report is logged as "cheat_client"; the VL is at least 1, from a default of 5.
        flag(player, data, reason.isBlank() ? "cheat_client" : reason, Math.max(1, warnVl));
        if ("kick".equals(a) && message != null && !message.isBlank()) {
            final String finalMessage = message;
            // Kicked on the main thread, and only if the player is still online when the task
            // runs.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    player.kickPlayer(MessageUtil.color(finalMessage));
                }
            });
        } else if (message != null && !message.isBlank() && plugin.getVacBridge() != null) {
            plugin.getVacBridge().sendWarn(player, message);
        }
    }
}
