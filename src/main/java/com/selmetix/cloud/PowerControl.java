/*
 * Takes a power action from the panel, accepts only stop, kill or restart, and runs the work on
 * the server main thread. Stop and kill acknowledge, kick everyone and dispatch stop shortly
 * after. Restart warns, acknowledges, and later kicks and dispatches the configured command. While
 * busy, further actions are ignored.
 */
package com.selmetix.cloud;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * 控制台远程电源控制（网站「关闭服务器/重启服务器」按钮）。
 *
 * <ul>
 *   <li><b>stop</b> / <b>kill</b>：回报 ack，踢出所有玩家，约 2 秒后以控制台执行 {@code stop}；
 *   <li><b>restart</b>：提示玩家并回报 ack，约 8 秒后踢出所有玩家，以控制台执行
 *       {@code modules.autorestart.command}（未配置或为空时为 {@code restart}）。
 * </ul>
 * 执行期间的重复指令会被忽略。
 */
public final class PowerControl {

    private final SelmeTix plugin;
    /**
     * Set when an action is accepted; the stop/kill path never clears it, so after a stop request
     * no further action is taken.
     */
    private volatile boolean busy;

    public PowerControl(SelmeTix plugin) {
        this.plugin = plugin;
    }

    public void handle(String action) {
        if (action == null || action.isBlank() || busy) return;
        // Matching ignores case and surrounding whitespace, so " Restart " is handled as restart.
        String a = action.trim().toLowerCase();
        // 仅接受 stop/restart/kill，其余忽略
        if (!a.equals("stop") && !a.equals("restart") && !a.equals("kill")) return;
        busy = true;
        // 必须在主线程执行（踢人/dispatchCommand）
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                // restart 使用 autorestart 配置的命令；stop/kill 不依赖它
                if (a.equals("restart")) {
                    doRestart();
                } else {
                    doStop(a.equals("kill") ? "网站强制结束实例" : "网站远程关闭服务器", a);
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("PowerControl failed: " + t.getMessage());
                busy = false;
            }
        });
    }

    private void doStop(String reason, String action) {
        MessageUtil.broadcastOps(plugin, "&c[控制台] " + reason);
        // The stop scheduled below waits 40 ticks, about 2 seconds at the standard 20 ticks per
        // second.
        plugin.getCloudClient().ackPowerAsync(action, "stopping");
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.kickPlayer(MessageUtil.color("&c服务器维护中，请稍后再进。"));
        }
        // 宽限期让 ack 上送，再以控制台执行 stop
        Bukkit.getScheduler().runTaskLater(plugin, () ->
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "stop"), 40L);
    }

    private void doRestart() {
        MessageUtil.broadcastOps(plugin, "&e[控制台] 网站请求重启，约 8 秒后执行…");
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(MessageUtil.color("&c服务器即将重启，请稍候重进。"));
        }
        plugin.getCloudClient().ackPowerAsync("restart", "restarting");
        // 160 ticks is about 8 seconds; players get the warning at once but are kicked only when
        // this task runs.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.kickPlayer(MessageUtil.color("&c服务器重启中，请稍后再进。"));
            }
            String cmd = plugin.getConfig().getString("modules.autorestart.command", "restart");
            // The config default covers only a missing key, so a blank value also falls back to
            // restart here.
            if (cmd == null || cmd.isBlank()) cmd = "restart";
            plugin.getLogger().info("Panel restart -> console: " + cmd);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            // Cleared only after dispatch, so repeated requests during the 8-second wait are
            // dropped.
            busy = false;
        }, 160L);
    }

}
