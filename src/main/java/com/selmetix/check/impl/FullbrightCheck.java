/*
 * Reacts to a client report that fullbright is on. After the usual gates, plus the
 * selmetix.vac.bypass permission, it removes night vision, records a violation weighted by
 * warn-vl, and then either kicks the player or sends a warning. The message and action come from
 * the VAC runtime when it supplies non-blank values, and otherwise from the checks.fullbright
 * config or built-in defaults.
 */
package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;
import com.selmetix.util.MessageUtil;
import com.selmetix.vac.VacServerRuntime;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/** Fullbright：客户端状态上报 */
public final class FullbrightCheck extends Check {

    public FullbrightCheck(SelmeTix plugin) {
        super(plugin, "Fullbright", "fullbright");
    }

    public void handleClientReport(Player p, PlayerData data, int enabledFlag, String detail) {
        if (!isEnabled()) return;
        if (plugin.getCloudClient() != null && plugin.getCloudClient().enabled() && !plugin.getCloudClient().isAcReady()) return;
        if (data.isExempt() || p.hasPermission("selmetix.bypass")) return;
        // This check also honours selmetix.vac.bypass.
        if (p.hasPermission("selmetix.vac.bypass")) return;
        if (data.joinedRecently(3000L)) return;

        VacServerRuntime rt = VacServerRuntime.get();
        String kickMsg = rt != null ? rt.messageFor("fullbright", true, "fullbright") : null;
        if (kickMsg == null || kickMsg.isBlank()) {
            kickMsg = plugin.getConfig().getString("checks.fullbright.message",
                    "&c[VAC] 检测到你开启了 &eFullbright&c，请立即关闭。");
        }
        String action = rt != null ? rt.action("fullbright") : "";
        if (action == null || action.isBlank()) {
            action = plugin.getConfig().getString("checks.fullbright.action", "kick");
        }
        // A null action falls back to kick. Lowercasing lets a value such as KICK in config match.
        final String act = (action == null ? "kick" : action).toLowerCase();
        int warn = rt != null ? rt.warnVl("fullbright", cfgInt("warn-vl", 2)) : cfgInt("warn-vl", 2);
        final String finalKickMsg = kickMsg;
        // Night-vision removal and the kick run on the main server thread via the scheduler. The
        // online check covers a player who leaves before the task runs, and any error during
        // removal is swallowed.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!p.isOnline()) return;
            try {
                p.removePotionEffect(PotionEffectType.NIGHT_VISION);
            } catch (Throwable ignored) {
            }
        });
        // Uses the client's detail as the flag text, or fullbright when the detail is null or
        // blank.
        flag(p, data, detail != null && !detail.isBlank() ? detail : "fullbright", Math.max(1, warn));
        // Only the exact action kick kicks. Any other action falls back to a warning, which needs
        // a non-blank message and a VAC bridge.
        if ("kick".equals(act) && finalKickMsg != null && !finalKickMsg.isBlank()) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (p.isOnline()) p.kickPlayer(MessageUtil.color(finalKickMsg));
            });
        } else if (kickMsg != null && !kickMsg.isBlank() && plugin.getVacBridge() != null) {
            plugin.getVacBridge().sendWarn(p, kickMsg);
        }
    }
}
