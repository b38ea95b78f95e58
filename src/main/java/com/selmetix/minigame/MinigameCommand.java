/*
 * Handles the /mg command for players. It routes subcommands, given in English or Chinese aliases,
 * to MinigameManager for listing, queueing, leaving and forced starts, and offers tab completion
 * for both. Non-player senders and a disabled module are rejected before any argument is read.
 */
package com.selmetix.minigame;

import com.selmetix.SelmeTix;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /mg 小游戏命令：列表、排队、离开与强制开始。
 */
public final class MinigameCommand implements CommandExecutor, TabCompleter {

    private final MinigameManager manager;

    public MinigameCommand(SelmeTix plugin, MinigameManager manager) { this.manager = manager; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) { sender.sendMessage("仅玩家可用"); return true; }
        if (!manager.enabled()) { MessageUtil.send(player, "&c小游戏模块未开启"); return true; }
        // No arguments, or a help alias, shows the help text.
        if (args.length == 0 || args[0].equalsIgnoreCase("help") || args[0].equals("帮助")) {
            help(player); return true;
        }
        // Only the first argument is lower-cased; Chinese aliases have no case and match as
        // written.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "list", "列表" -> manager.list(player);
            case "join", "queue", "加入", "排队" -> {
                if (args.length < 2) { MessageUtil.send(player, "&c用法：/mg join <游戏id> · /mg list"); return true; }
                MinigameType type = MinigameType.from(args[1]);
                if (type == null) { MessageUtil.send(player, "&c未知游戏，用 /mg list 查看"); return true; }
                manager.joinQueue(player, type);
            }
            case "leave", "退出", "离开" -> manager.leave(player);
            case "start", "强制开始" -> {
                // Only start is restricted; it requires server-admin status or the
                // selmetix.admin permission.
                if (!AdminAccess.isServerAdmin(player) && !player.hasPermission("selmetix.admin")) {
                    MessageUtil.send(player, "&c没有权限"); return true;
                }
                if (args.length < 2) { MessageUtil.send(player, "&c用法：/mg start <游戏>"); return true; }
                MinigameType type = MinigameType.from(args[1]);
                if (type == null) { MessageUtil.send(player, "&c未知游戏"); return true; }
                manager.forceStart(player, type);
            }
            // A first argument that MinigameType.from resolves acts as a shortcut for join, so
            // "/mg spleef" queues the player; anything else shows help.
            default -> {
                MinigameType type = MinigameType.from(sub);
                if (type != null) manager.joinQueue(player, type);
                else help(player);
            }
        }
        // Always returns true, so Bukkit never prints the command's usage line, even after errors.
        return true;
    }

    private void help(Player p) {
        MessageUtil.send(p, "&d===== 小游戏 =====");
        MessageUtil.send(p, "&e/mg list &7查看全部小游戏");
        MessageUtil.send(p, "&e/mg join <游戏> &7加入排队");
        MessageUtil.send(p, "&e/mg leave &7离开队列或游戏");
        MessageUtil.send(p, "&7经典：&fhideseek&7躲猫猫 · &fspleef&7掘一死战 · &fsumo&7相扑 · &fhotpotato&7烫手山芋");
        MessageUtil.send(p, "&7竞技：&fskywars&7空岛战争 · &fbedwars&7起床战争 · &fuhc&7UHC");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument completes to every subcommand alias plus every game id.
        if (args.length == 1) {
            List<String> opts = new ArrayList<>(List.of("list", "join", "leave", "help", "start",
                    "列表", "加入", "退出", "帮助", "强制开始"));
            for (MinigameType t : MinigameType.values()) opts.add(t.id);
            return filter(args[0], opts.toArray(new String[0]));
        }
        // Game ids are offered as the second argument only after a join or start alias; the
        // English names match case-insensitively.
        if (args.length == 2 && (args[0].equalsIgnoreCase("join") || args[0].equalsIgnoreCase("start")
                || args[0].equals("加入") || args[0].equals("排队") || args[0].equals("强制开始"))) {
            List<String> ids = new ArrayList<>();
            for (MinigameType t : MinigameType.values()) ids.add(t.id);
            return filter(args[1], ids.toArray(new String[0]));
        }
        return List.of();
    }

    private static List<String> filter(String prefix, String... opts) {
        // A null prefix matches everything. Matching is case-insensitive, but each option is
        // returned in its original form.
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : opts) if (o.toLowerCase(Locale.ROOT).startsWith(p)) out.add(o);
        return out;
    }
}
