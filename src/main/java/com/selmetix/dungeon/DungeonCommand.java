/*
 * Handles the /dungeon player command and its tab completion. onCommand rejects non-players and
 * stays silent while DungeonManager reports disabled. It then maps the first argument, given as an
 * English or Chinese alias, to DungeonManager calls such as start, leave, invite or partyChat, and
 * party adds a nested second-level dispatch. Arguments are checked here only for presence and, for
 * invites, that the target is online; everything else is left to the manager. reload and abort
 * also require isAdmin. onTabComplete builds suggestions from fixed names, the loaded dungeon ids
 * and online player names, all narrowed by the shared filter helper.
 */
package com.selmetix.dungeon;

import com.selmetix.SelmeTix;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * 玩家命令：
 * <ul>
 *   <li>/dungeon → 帮助</li>
 *   <li>/dungeon list → 可挑战副本列表</li>
 *   <li>/dungeon play &lt;id&gt; → 进入副本</li>
 *   <li>/dungeon leave → 离开副本</li>
 *   <li>/dungeon stuck → 回检查点</li>
 * </ul>
 */
public final class DungeonCommand implements CommandExecutor, TabCompleter {

    private final SelmeTix plugin;
    private final DungeonManager manager;

    public DungeonCommand(SelmeTix plugin, DungeonManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders get a plain message. Every path returns true, so
        // Bukkit never prints the command's registered usage.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("仅玩家可用");
            return true;
        }
        // While the manager reports disabled, the command does nothing and sends no message.
        if (!manager.enabled()) {
            return true;
        }
        // This check runs before lowercasing, so it uses equalsIgnoreCase; calls with no arguments
        // also land here.
        if (args.length == 0 || args[0].equalsIgnoreCase("help") || args[0].equals("帮助")) {
            help(player);
            return true;
        }
        // Root-locale lowercasing makes the Latin aliases case-insensitive regardless of server
        // locale; the Chinese aliases are unaffected.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "list", "列表" -> list(player);
            case "info", "详情" -> {
                if (args.length < 2) { MessageUtil.send(player, "&c用法：/dungeon info <副本ID>"); return true; }
                manager.showInfo(player, args[1]);
            }
            case "play", "start", "进入", "开始" -> {
                if (args.length < 2) { MessageUtil.send(player, "&c用法：/dungeon play <副本ID>"); return true; }
                // start returns null on success or an error text, which is shown with the &c
                // colour code prefixed.
                String err = manager.start(player, args[1]);
                if (err != null) MessageUtil.send(player, "&c" + err);
            }
            case "leave", "退出", "离开" -> manager.leave(player);
            case "stuck", "卡死", "检查点" -> manager.stuck(player);
            case "status", "状态" -> manager.showStatus(player);
            case "party", "队伍" -> party(player, args);
            case "invite", "邀请" -> {
                if (args.length < 2) { MessageUtil.send(player, "&c用法：/dungeon invite <玩家>"); return true; }
                // getPlayerExact needs the full name, so a partial name is reported as not online.
                Player t = Bukkit.getPlayerExact(args[1]);
                if (t == null) { MessageUtil.send(player, "&c玩家不在线"); return true; }
                manager.invite(player, t);
            }
            case "accept", "接受" -> manager.acceptInvite(player);
            case "deny", "拒绝" -> manager.denyInvite(player);
            case "ready", "就绪" -> manager.ready(player);
            case "unready", "取消就绪" -> manager.unready(player);
            case "leaveparty", "离队" -> manager.leaveParty(player);
            case "chat", "c", "队聊" -> {
                if (args.length < 2) { MessageUtil.send(player, "&c用法：/dungeon chat <内容>"); return true; }
                // Rejoins every word after the subcommand with single spaces to rebuild the
                // message.
                String msg = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                manager.partyChat(player, msg);
            }
            // queue is an alias for status and shows the same output.
            case "queue", "排队" -> manager.showStatus(player);
            case "reload" -> {
                if (!isAdmin(player)) {
                    MessageUtil.send(player, "&c没有权限");
                    return true;
                }
                // The reply counts types after loadTypes, so it reflects the freshly loaded
                // configuration.
                manager.loadTypes();
                MessageUtil.send(player, "&a副本配置已重载（" + manager.types().size() + " 个副本）。");
            }
            case "abort", "stop", "强制结束" -> {
                if (!isAdmin(player)) {
                    MessageUtil.send(player, "&c没有权限");
                    return true;
                }
                // Abort only targets the instance the admin is in; if there is none, nothing is
                // aborted.
                DungeonInstance inst = manager.instanceOf(player);
                if (inst == null) {
                    MessageUtil.send(player, "&c你不在副本中。");
                    return true;
                }
                manager.abort(inst, "管理员强制结束");
                MessageUtil.send(player, "&a已强制结束当前副本。");
            }
            // Unknown subcommands fall back to help rather than an error.
            default -> help(player);
        }
        return true;
    }

    private boolean isAdmin(Player player) {
        // Either a server admin or the selmetix.admin permission is enough.
        return AdminAccess.isServerAdmin(player)
                || player.hasPermission("selmetix.admin");
    }

    private void help(Player p) {
        MessageUtil.send(p, "&6===== 副本系统 =====");
        MessageUtil.send(p, "&e/dungeon list &7查看可挑战副本");
        MessageUtil.send(p, "&e/dungeon info <id> &7查看副本详情");
        MessageUtil.send(p, "&e/dungeon invite <玩家> &7邀请组队");
        MessageUtil.send(p, "&e/dungeon accept|deny &7接受/拒绝邀请");
        MessageUtil.send(p, "&e/dungeon ready &7就绪 · &e/dungeon play <id> &7开本");
        MessageUtil.send(p, "&e/dungeon status &7队伍/副本状态");
        MessageUtil.send(p, "&e/dungeon chat <内容> &7队伍聊天");
        MessageUtil.send(p, "&e/dungeon leave &7离开副本 · &e/dungeon stuck &7回检查点");
        MessageUtil.send(p, "&7流程：邀请 → 接受 → 全员 ready → play → 完成阶段 → 通关领奖");
    }

    /**
     * Prints instance usage as active/max, then one line per type with its id, name, player range,
     * time limit in seconds, entry fee and reward. The description line is skipped when it is null
     * or blank.
     */
    private void list(Player p) {
        MessageUtil.send(p, "&6===== 可挑战副本 =====");
        MessageUtil.send(p, "&7当前实例 &f" + manager.activeInstances() + "/" + manager.maxInstances());
        for (DungeonType t : manager.types()) {
            MessageUtil.send(p, "&e" + t.id + " &f" + t.displayName
                    + " &7· " + t.minPlayers + "-" + t.maxPlayers + "人 · "
                    + t.timeLimitSec + "s · 入场" + t.entryFee + " · 奖" + t.rewardMoney);
            if (t.description != null && !t.description.isBlank()) {
                MessageUtil.send(p, "  &8" + t.description);
            }
        }
        MessageUtil.send(p, "&7示例：&a/dungeon play ruins &7· &a/dungeon info crypt");
    }

    /**
     * Party subcommands read their name from args[1] and their target or text from args[2] onward.
     * With no second argument, this shows status.
     */
    private void party(Player p, String[] args) {
        if (args.length < 2) { manager.showStatus(p); return; }
        String a = args[1].toLowerCase(Locale.ROOT);
        switch (a) {
            case "leave", "离队" -> manager.leaveParty(p);
            case "ready", "就绪" -> manager.ready(p);
            case "unready" -> manager.unready(p);
            case "invite", "邀请" -> {
                if (args.length < 3) { MessageUtil.send(p, "&c用法：/dungeon party invite <玩家>"); return; }
                Player t = Bukkit.getPlayerExact(args[2]);
                if (t == null) { MessageUtil.send(p, "&c玩家不在线"); return; }
                manager.invite(p, t);
            }
            case "chat", "c" -> {
                if (args.length < 3) { MessageUtil.send(p, "&c用法：/dungeon party chat <内容>"); return; }
                String msg = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                manager.partyChat(p, msg);
            }
            default -> MessageUtil.send(p, "&c用法：/dungeon party [invite|ready|leave|chat]");
        }
    }

    /**
     * Only English names are suggested. The first argument comes from a fixed list. The second is
     * a dungeon id for play or info, an online name for invite, or a party subcommand for party.
     * The third is an online name after party invite. Anything else gets an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return filter(args[0], "list", "info", "play", "leave", "stuck", "status", "invite",
                    "accept", "deny", "ready", "unready", "party", "chat", "help", "reload", "abort");
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("play") || args[0].equalsIgnoreCase("info"))) {
            List<String> ids = new ArrayList<>();
            for (DungeonType t : manager.types()) ids.add(t.id);
            return filter(args[1], ids.toArray(new String[0]));
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("invite") || args[0].equalsIgnoreCase("party"))) {
            if (args[0].equalsIgnoreCase("party")) {
                return filter(args[1], "invite", "ready", "unready", "leave", "chat");
            }
            return onlineNames(args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("party") && args[1].equalsIgnoreCase("invite")) {
            return onlineNames(args[2]);
        }
        return List.of();
    }

    /**
     * Takes the names of players online at call time and narrows them by the typed prefix.
     */
    private static List<String> onlineNames(String prefix) {
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
        return filter(prefix, names.toArray(new String[0]));
    }

    /**
     * Case-insensitive prefix match that keeps the options' original case and order. A null prefix
     * acts as empty and returns every option. For example, prefix "Re" against the first-level
     * list gives ready and reload.
     */
    private static List<String> filter(String prefix, String... opts) {
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : opts) {
            if (o.toLowerCase(Locale.ROOT).startsWith(p)) out.add(o);
        }
        return out;
    }
}
