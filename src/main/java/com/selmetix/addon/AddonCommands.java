/*
 * Routes five command families (block log, player warps, backpack, holograms, daily quests) to the
 * injected services and offers tab completion for them. The handler is picked by the command's
 * registered name, lowercased. Every handler needs a player sender, and the co, pwarp and holo
 * handlers also stop silently when their service reports itself disabled. The backpack route goes
 * to the item manager once setItemManager has supplied one, and otherwise opens the sender's own
 * pack. Completion narrows fixed words, warp names, hologram ids or online player names by a
 * case-insensitive prefix.
 */
package com.selmetix.addon;

import com.selmetix.SelmeTix;
import com.selmetix.itemmgr.ItemManagerCommands;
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

/** 附加功能的命令路由与补全 */
public final class AddonCommands implements CommandExecutor, TabCompleter {
    private final SelmeTix plugin;
    private final BlockLogService blockLog;
    private final PlayerWarpService pwarps;
    private final BackpackService backpack;
    private final HologramService holograms;
    private final DailyQuestService quests;
    /**
     * Not final and set after construction; while it is null, /bp ignores its arguments and opens
     * the sender's own pack through BackpackService.
     */
    private ItemManagerCommands itemMgr;

    public AddonCommands(SelmeTix plugin, BlockLogService blockLog,
                         PlayerWarpService pwarps, BackpackService backpack,
                         HologramService holograms, DailyQuestService quests) {
        this.plugin = plugin;
        this.blockLog = blockLog;
        this.pwarps = pwarps;
        this.backpack = backpack;
        this.holograms = holograms;
        this.quests = quests;
    }

    public void setItemManager(ItemManagerCommands itemMgr) {
        this.itemMgr = itemMgr;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Switching on getName rather than the typed label means any alias resolves to the command
        // it belongs to.
        String name = command.getName().toLowerCase(Locale.ROOT);
        switch (name) {
            case "co", "coreprotect", "方块记录", "blocklog" -> co(sender, args);
            case "pwarp", "pw", "玩家地标" -> pwarp(sender, args);
            case "bp", "backpack", "背包" -> {
                // A non-player sender gets no reply here, unlike /co, which tells the console it
                // is player-only.
                if (sender instanceof Player p) {
                    if (itemMgr != null) itemMgr.handleBackpack(p, args);
                    else backpack.open(p);
                } else return true;
            }
            case "holo", "hologram", "全息" -> holo(sender, args);
            case "quest", "daily", "每日任务" -> quest(sender, args);
            default -> sender.sendMessage("未知指令");
        }
        // Always true, so Bukkit never prints the command's usage text, even for unknown names or
        // ignored senders.
        return true;
    }

    // ---------- /co ----------
    private void co(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) { sender.sendMessage("仅玩家"); return; }
        // A disabled block log ends the command with no message, before help or permission checks.
        if (!blockLog.enabled()) return;
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            MessageUtil.send(p, "&6===== 方块记录 =====");
            MessageUtil.send(p, "&e/co i &7开关查看模式（右键方块）");
            MessageUtil.send(p, "&e/co rollback u:<玩家> t:<时间> r:<半径>");
            MessageUtil.send(p, "&7例：/co rollback u:Steve t:30m r:10");
            return;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("i") || sub.equals("inspect") || sub.equals("查看")) {
            if (!blockLog.isAdmin(p)) { MessageUtil.send(p, "&c没有权限"); return; }
            blockLog.toggleInspect(p);
            return;
        }
        if (sub.equals("rollback") || sub.equals("rb") || sub.equals("回溯")) {
            if (!blockLog.isAdmin(p)) { MessageUtil.send(p, "&c没有权限"); return; }
            // Defaults are no user filter (null), a window of parseTime("1h") and a radius of 10.
            // Flags may come in any order, their prefixes match in any case, and their values keep
            // the case typed. Unknown tokens are skipped, and a repeated flag overwrites the
            // earlier one.
            String user = null; long time = BlockLogService.parseTime("1h"); int radius = 10;
            for (int i = 1; i < args.length; i++) {
                String a = args[i];
                if (a.toLowerCase(Locale.ROOT).startsWith("u:")) user = a.substring(2);
                else if (a.toLowerCase(Locale.ROOT).startsWith("t:")) time = BlockLogService.parseTime(a.substring(2));
                else if (a.toLowerCase(Locale.ROOT).startsWith("r:")) {
                    // The radius is clamped to 1..100, so r:500 gives 100 and r:0 gives 1. A value
                    // that is not a number leaves the radius as it was, so r:abc keeps 10.
                    try { radius = Math.max(1, Math.min(100, Integer.parseInt(a.substring(2)))); }
                    catch (Exception ignored) {}
                }
            }
            // The service reports how many changes it reverted, and that count is echoed back.
            int n = blockLog.rollback(p, user, time, radius);
            MessageUtil.send(p, "&a已回溯 &e" + n + " &a处变更");
            return;
        }
        MessageUtil.send(p, "&c用法：/co help");
    }

    // ---------- /pwarp ----------
    private void pwarp(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) return;
        if (!pwarps.enabled()) return;
        // English subcommands match in any case, while the Chinese ones must match exactly.
        if (args.length == 0 || args[0].equalsIgnoreCase("list") || args[0].equals("列表")) { pwarps.list(p); return; }
        if (args[0].equalsIgnoreCase("set") || args[0].equals("设置")) {
            if (args.length < 2) { MessageUtil.send(p, "&c用法：/pwarp set <名称> [费用]"); return; }
            double fee = 0.0;
            // The fee is optional, and a value that is not a number falls back to 0.0 without a
            // message.
            if (args.length >= 3) try { fee = Double.parseDouble(args[2]); } catch (Exception ignored) {}
            pwarps.set(p, args[1], fee); return;
        }
        if (args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("del") || args[0].equals("删除")) {
            if (args.length < 2) { MessageUtil.send(p, "&c用法：/pwarp delete <名称>"); return; }
            pwarps.delete(p, args[1]); return;
        }
        // Any first word that is not list, set or delete is taken as a warp name to travel to.
        pwarps.go(p, args[0]);
    }

    // ---------- /holo ----------
    private void holo(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) return;
        if (!holograms.enabled()) return;
        if (args.length == 0 || args[0].equalsIgnoreCase("list") || args[0].equals("列表")) { holograms.list(p); return; }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("create") || sub.equals("创建")) {
            if (args.length < 3) { MessageUtil.send(p, "&c用法：/holo create <id> <文字|第二行…>"); return; }
            // Everything after the id is joined with single spaces, so multi-word text survives
            // tokenizing; any '|' is passed on as part of the text.
            String text = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));
            holograms.create(p, args[1], text); return;
        }
        if (sub.equals("delete") || sub.equals("del") || sub.equals("删除")) { if (args.length < 2) { MessageUtil.send(p, "&c用法：/holo delete <id>"); return; } holograms.delete(p, args[1]); return; }
        if (sub.equals("move") || sub.equals("移动")) { if (args.length < 2) { MessageUtil.send(p, "&c用法：/holo move <id>"); return; } holograms.move(p, args[1]); return; }
        if (sub.equals("set") || sub.equals("edit") || sub.equals("编辑")) { if (args.length < 3) { MessageUtil.send(p, "&c用法：/holo set <id> <文字|第二行>"); return; } holograms.setText(p, args[1], String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length))); return; }
        if (sub.equals("addline") || sub.equals("加行")) { if (args.length < 3) { MessageUtil.send(p, "&c用法：/holo addline <id> <文字>"); return; } holograms.addLine(p, args[1], String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length))); return; }
        if (sub.equals("tp") || sub.equals("goto") || sub.equals("传送")) { if (args.length < 2) { MessageUtil.send(p, "&c用法：/holo tp <id>"); return; } holograms.teleport(p, args[1]); return; }
        // The radius defaults to 32 and is clamped to 1..128. For example, near 500 searches 128,
        // and near abc searches 32.
        if (sub.equals("near") || sub.equals("附近")) { double r = 32; if (args.length >= 2) try { r = Double.parseDouble(args[1]); } catch (Exception ignored) {} holograms.near(p, Math.max(1, Math.min(128, r))); return; }
        if (sub.equals("help") || sub.equals("帮助")) {
            MessageUtil.send(p, "&6全息图系统");
            MessageUtil.send(p, "&e/holo create <id> <文字|第二行> &7创建（| 换行）");
            MessageUtil.send(p, "&e/holo set|addline|move|tp|delete|list|near");
            return;
        }
        MessageUtil.send(p, "&c用法：/holo help");
    }

    // ---------- /quest ----------
    private void quest(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) return;
        if (args.length >= 2 && (args[0].equalsIgnoreCase("claim") || args[0].equals("领取"))) {
            // The catch covers a non-numeric index and anything claim itself throws, and both
            // cases show the usage line.
            try { quests.claim(p, Integer.parseInt(args[1])); } catch (Exception ignored) { MessageUtil.send(p, "&c用法：/quest claim 1|2|3"); }
            return;
        }
        // Anything else, including a bare /quest or claim without a number, shows the quest list.
        quests.show(p);
    }

    // ---------- Tab ----------
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        if ((name.equals("co") || name.equals("blocklog") || name.equals("方块记录")) && args.length == 1) {
            return filter(args[0], "i", "inspect", "rollback", "help");
        }
        if ((name.equals("pwarp") || name.equals("pw") || name.equals("玩家地标")) && args.length == 1) {
            List<String> opts = new ArrayList<>(List.of("list", "set", "delete"));
            // Existing warp names follow the three fixed words, so a player can complete a warp to
            // visit as well as a subcommand.
            opts.addAll(pwarps.all().keySet());
            return filter(args[0], opts.toArray(new String[0]));
        }
        if ((name.equals("bp") || name.equals("backpack") || name.equals("背包"))) {
            if (args.length == 1) return filter(args[0], "open", "clear", "help");
            // Owner names are offered only after open or clear, taken from the players online at
            // that moment.
            if (args.length == 2 && (args[0].equalsIgnoreCase("open") || args[0].equalsIgnoreCase("clear"))) {
                List<String> names = new ArrayList<>();
                for (Player pl : org.bukkit.Bukkit.getOnlinePlayers()) names.add(pl.getName());
                return filter(args[1], names.toArray(new String[0]));
            }
        }
        if (name.equals("holo") || name.equals("hologram") || name.equals("全息")) {
            if (args.length == 1) return filter(args[0], "create", "delete", "list", "move", "set", "addline", "tp", "near", "help");
            // The second word completes existing hologram ids, except after create (a new id) and
            // near (a radius).
            if (args.length == 2 && !args[0].equalsIgnoreCase("create") && !args[0].equalsIgnoreCase("near")) {
                return filter(args[1], holograms.ids().toArray(new String[0]));
            }
        }
        if (name.equals("quest") || name.equals("daily") || name.equals("每日任务")) {
            if (args.length == 1) return filter(args[0], "claim");
            if (args.length == 2) return filter(args[1], "1", "2", "3");
        }
        // An empty list, unlike null, keeps Bukkit from falling back to its default player-name
        // suggestions.
        return List.of();
    }

    /**
     * Keeps the options whose lowercase form starts with the lowercased prefix, with their
     * original case and order. A null prefix matches all of them. For example, prefix "Ro" keeps
     * "rollback".
     */
    private static List<String> filter(String prefix, String... opts) {
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : opts) if (o.toLowerCase(Locale.ROOT).startsWith(p)) out.add(o);
        return out;
    }
}
