/*
 * Reacts to a failed check in two stages. First it may move the player back to a stored location,
 * depending on the check's punish type. Then it compares the player's total violation level with
 * configured warn, kick and ban thresholds. Ban is tested before kick and both return early, so
 * only the harshest threshold reached takes effect. Teleports, kicks and ban commands are handed
 * to `runTask` so they run on the main server thread.
 */
package com.selmetix.punish;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;
import com.selmetix.util.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class PunishmentManager {
    private final SelmeTix plugin;

    public PunishmentManager(SelmeTix plugin) {
        this.plugin = plugin;
    }

    public void handle(Player player, PlayerData data, Check check, int checkVl) {
        String type = check.punishType();
        // The type is lower-cased, so case does not matter. `cancel` sets back only once this
        // check's own level reaches 8, and unknown types do nothing.
        switch (type.toLowerCase()) {
            case "setback" -> setback(player, data);
            case "cancel" -> {
                if (checkVl >= 8) {
                    setback(player, data);
                }
            }
            default -> { }
        }

        int total = data.totalVl();
        // Defaults are 10, 50 and 100. With them, a total of 120 dispatches the ban and returns,
        // so no kick follows.
        int warnVl = plugin.getConfig().getInt("punishments.warn-vl", 10);
        int kickVl = plugin.getConfig().getInt("punishments.kick-vl", 50);
        int banVl = plugin.getConfig().getInt("punishments.ban-vl", 100);

        if (total >= banVl) {
            // `{player}` and `{check}` are substituted into the configured template, or into the
            // default shown here.
            String cmd = plugin.getConfig().getString("punishments.ban-command", "ban {player} SelmeTix: {check}")
                    .replace("{player}", player.getName())
                    .replace("{check}", check.getName());
            Bukkit.getScheduler().runTask(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd));
            return;
        }
        if (total >= kickVl) {
            String msg = MessageUtil.color(plugin.getConfig()
                    .getString("punishments.kick-message", "&cSelmeTix detected cheating."));
            // The message is colour-translated first and then parsed as legacy section text into
            // an Adventure component.
            Bukkit.getScheduler().runTask(plugin, () -> player.kick(
                    net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection().deserialize(msg)));
            return;
        }
        // Warns at exactly `warnVl` and then at every multiple of 10 above it. With defaults that
        // is 10, 20, 30 and 40 but not 15, and totals of 50 or more were already kicked.
        if (total == warnVl || (total > warnVl && total % 10 == 0)) {
            MessageUtil.send(player, "&e请注意：服务器已检测到异常操作。");
        }
    }

    public void setback(Player player, PlayerData data) {
        Location loc = data.getSetbackLocation();
        // With no stored location, or one whose world is gone, the player is sent to where they
        // already stand, which only halts their motion.
        if (loc == null || loc.getWorld() == null) {
            loc = player.getLocation();
        }
        // Cloned so the scheduled task uses the coordinates chosen now.
        Location finalLoc = loc.clone();
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The player may log out before the task runs.
            if (player.isOnline()) {
                player.teleport(finalLoc);
                player.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
            }
        });
    }
}
