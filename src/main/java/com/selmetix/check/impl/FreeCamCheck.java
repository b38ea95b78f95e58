/*
 * Handles FreeCam reports sent by the client rather than server-side movement data. It applies the
 * enable, cloud-readiness, exemption, bypass and recent-join gates from shouldCheck, but not the
 * vehicle, death or ping gates. It may warn the player through the VAC bridge, then records a
 * violation weighted by warn-vl.
 */
package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;
import com.selmetix.vac.VacServerRuntime;

import org.bukkit.entity.Player;

/** FreeCam：客户端上报 + 警告通知 */
public final class FreeCamCheck extends Check {

    public FreeCamCheck(SelmeTix plugin) {
        super(plugin, "FreeCam", "freecam");
    }

    public void handleClientReport(Player p, PlayerData data, int distanceCents, String detail) {
        if (!isEnabled()) return;
        if (plugin.getCloudClient() != null && plugin.getCloudClient().enabled() && !plugin.getCloudClient().isAcReady()) return;
        if (data.isExempt() || p.hasPermission("selmetix.bypass")) return;
        if (data.joinedRecently(3000L)) return;
        // A detail containing module=, feature= or meteor=1, in any case, marks a module report.
        // That changes both the warning message chosen and the format of the flag detail.
        boolean moduleReport = detail != null && (detail.toLowerCase().contains("module=")
                || detail.toLowerCase().contains("feature=")
                || detail.toLowerCase().contains("meteor=1"));
        VacServerRuntime rt = VacServerRuntime.get();
        String warnMsg = rt != null ? rt.messageFor("freecam", moduleReport, "freecam") : null;
        // The VAC runtime may override warn-vl; without a runtime the config value (default 2) is
        // used. The result becomes the violation amount, at least 1.
        int warnVl = rt != null ? rt.warnVl("freecam", cfgInt("warn-vl", 2)) : cfgInt("warn-vl", 2);
        if (warnMsg != null && !warnMsg.isBlank() && plugin.getVacBridge() != null) {
            plugin.getVacBridge().sendWarn(p, warnMsg);
        }
        // Example: a non-module report with distanceCents 250 and detail x gives dist_cents=250 x.
        String flagDetail = moduleReport
                ? "module=freecam " + (detail == null ? "" : detail)
                : "dist_cents=" + distanceCents + (detail == null || detail.isBlank() ? "" : (" " + detail));
        flag(p, data, flagDetail, Math.max(1, warnVl));
    }
}
