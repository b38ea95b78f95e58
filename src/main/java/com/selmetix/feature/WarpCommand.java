/*
 * Handles the warp, setwarp, delwarp and spawn commands for players and tab-completes warp names,
 * with every warp read and change going through the shared WarpManager. onCommand first maps the
 * typed label to one of the four actions through resolveAction, including renamed commands from
 * the config, then runs that branch. The warp branches stop silently when the warps module is off;
 * spawn has no such check.
 */
package com.selmetix.feature;

import com.selmetix.SelmeTix;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** 传送点 warp / setwarp / delwarp / spawn */
public final class WarpCommand implements CommandExecutor, TabCompleter {

    private final SelmeTix plugin;
    private final WarpManager warps;

    public WarpCommand(SelmeTix plugin, WarpManager warps) {
        this.plugin = plugin;
        this.warps = warps;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders get a plain message and nothing runs, because every
        // branch needs a player location.
        if (!(sender instanceof Player player)) { sender.sendMessage("仅玩家可用"); return true; }
        String action = resolveAction(command, label);
        switch (action) {
            case "warp" -> {
                // A disabled module ends the command with no message to the player.
                if (!warps.enabled()) return true;
                if (args.length < 1) {
                    // With no argument the names are listed in HashMap order, which is not sorted.
                    MessageUtil.send(player, "&a传送点：" + String.join(", ", warps.names()));
                    return true;
                }
                Location loc = warps.get(args[0]);
                // A null world is rejected as well as a missing name, so teleport always gets a
                // location that has a world.
                if (loc == null || loc.getWorld() == null) {
                    MessageUtil.send(player, "&c找不到传送点。"); return true;
                }
                player.teleport(loc);
                MessageUtil.send(player, "&a已传送到 &f" + args[0]);
            }
            case "setwarp" -> {
                if (!warps.enabled()) return true;
                // Either the server-admin check or the selmetix.warp.admin permission is enough.
                if (!AdminAccess.isServerAdmin(player) && !player.hasPermission("selmetix.warp.admin")) {
                    MessageUtil.send(player, "&c没有权限。"); return true;
                }
                if (args.length < 1) { MessageUtil.send(player, "&c用法：/setwarp <名称>"); return true; }
                // WarpManager.set returns null on success, else an error text. The success message
                // repeats the raw argument, not the filtered name that was stored.
                String err = warps.set(args[0], player.getLocation());
                if (err != null) MessageUtil.send(player, "&c" + err);
                else MessageUtil.send(player, "&a已设置传送点 &f" + args[0]);
            }
            case "delwarp" -> {
                if (!warps.enabled()) return true;
                if (!AdminAccess.isServerAdmin(player) && !player.hasPermission("selmetix.warp.admin")) {
                    MessageUtil.send(player, "&c没有权限。"); return true;
                }
                if (args.length < 1) { MessageUtil.send(player, "&c用法：/delwarp <名称>"); return true; }
                if (warps.delete(args[0])) MessageUtil.send(player, "&a已删除传送点。");
                else MessageUtil.send(player, "&c不存在该传送点。");
            }
            case "spawn" -> {
                // Goes to the spawn of the world the player is in now, not a fixed world.
                player.teleport(player.getWorld().getSpawnLocation());
                MessageUtil.send(player, "&a已传送到出生点。");
            }
            default -> MessageUtil.send(player, "&e/warp &7/setwarp &7/delwarp &7/spawn");
        }
        return true;
    }

    /**
     * Tries the typed label, then the command name, then the modules.commands config, where each
     * key is an action and its value is a custom command name. For example, with warp: wp and the
     * label "wp", the first two checks fail and "warp" is returned. A key with no string value
     * falls back to the key itself.
     */
    private String resolveAction(Command command, String label) {
        String raw = label == null ? command.getName() : label;
        String low = raw.toLowerCase(java.util.Locale.ROOT);
        if (isLogical(low)) return low;
        String cmdName = command.getName().toLowerCase(java.util.Locale.ROOT);
        if (isLogical(cmdName)) return cmdName;
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("modules.commands");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                String custom = sec.getString(key, key);
                if (custom != null && (custom.equalsIgnoreCase(raw) || custom.equalsIgnoreCase(cmdName))) {
                    return key.toLowerCase(java.util.Locale.ROOT);
                }
            }
        }
        // An unmatched name reaches the switch's default branch, which prints the usage line.
        return cmdName;
    }

    private static boolean isLogical(String n) {
        return switch (n) {
            case "warp", "setwarp", "delwarp", "spawn" -> true;
            default -> false;
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed.
        if (args.length != 1) return List.of();
        // Warp names are stored lowercased, so lowercasing the prefix makes matching
        // case-insensitive, e.g. "Sh" offers "shop".
        String p = args[0].toLowerCase(java.util.Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String n : warps.names()) if (n.startsWith(p)) out.add(n);
        return out;
    }
}
