/*
 * Base for every detection: it holds the plugin, a display name used as the violation key and in
 * alerts, and a config path under which all of the check's settings live as checks.<path>.<key>.
 * Subclasses call shouldCheck to decide whether to run, then call flag to record a hit. flag adds
 * to the per-name violation total in PlayerData, sends an alert, passes the total to the
 * punishment manager, and reports it to the cloud client when one exists. Every setting is read
 * from the live plugin config on each call, so config changes apply without rebuilding checks.
 */
package com.selmetix.check;

import com.selmetix.SelmeTix;
import com.selmetix.compat.VersionApi;
import com.selmetix.data.PlayerData;
import com.selmetix.util.MessageUtil;

import org.bukkit.entity.Player;

/**
 * 单检测基类（每个 Check 独立文件、独立开关）。
 */
public abstract class Check {

    protected final SelmeTix plugin;
    private final String name;
    private final String configPath;

    protected Check(SelmeTix plugin, String name, String configPath) {
        this.plugin = plugin;
        this.name = name;
        this.configPath = configPath;
    }

    public String getName() {
        return name;
    }

    /**
     * The default is false, so a check with no config entry stays off.
     */
    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("checks." + configPath + ".enabled", false);
    }

    public String punishType() {
        return plugin.getConfig().getString("checks." + configPath + ".punish", "cancel");
    }

    /**
     * Example: with configPath airjump and key min-dy, this reads checks.airjump.min-dy and
     * returns def when that key is absent.
     */
    protected double cfg(String key, double def) {
        return plugin.getConfig().getDouble("checks." + configPath + "." + key, def);
    }

    protected int cfgInt(String key, int def) {
        return plugin.getConfig().getInt("checks." + configPath + "." + key, def);
    }

    /**
     * Checks run only when all gates pass: cloud AC ready if enabled, check enabled, not exempt or
     * bypassing, not riding (except VehicleFly) or dead, joined over 3000 ms ago, and ping at or below
     * settings.max-ping-exempt (default 400).
     */
    public boolean shouldCheck(Player p, PlayerData data) {
        // 云端已启用但 AC 尚未就绪时不运行检测
        if (plugin.getCloudClient() != null && plugin.getCloudClient().enabled() && !plugin.getCloudClient().isAcReady()) {
            return false;
        }
        if (!isEnabled()) return false;
        if (data.isExempt() || p.hasPermission("selmetix.bypass")) return false;
        // VehicleFlyCheck is the one subclass allowed to run while the player is in a vehicle;
        // every other check skips riders.
        if ((p.isInsideVehicle() && !(this instanceof com.selmetix.check.impl.VehicleFlyCheck)) || p.isDead()) return false;
        if (data.joinedRecently(3000L)) return false;
        int maxPing = plugin.getConfig().getInt("settings.max-ping-exempt", 400);
        if (VersionApi.ping(p) > maxPing) return false;
        return true;
    }

    /** 记录违规并按惩罚策略处理 */
    protected void flag(Player p, PlayerData data, String detail) {
        flag(p, data, detail, 1);
    }

    protected void flag(Player p, PlayerData data, String detail, int vl) {
        // Math.max(1, vl) makes a zero or negative amount count as one violation. The returned
        // running total is the value that the alert, the punishment and the cloud report all
        // receive.
        int total = data.addVl(name, Math.max(1, vl));
        MessageUtil.alert(plugin, p.getName(), name, total, detail);
        // The punishment manager receives this check, so it can read the check's own settings such
        // as punishType.
        plugin.getPunishmentManager().handle(p, data, this, total);
        if (plugin.getCloudClient() != null) {
            plugin.getCloudClient().reportAsync(p.getName(), name, total, detail);
        }
    }
}
