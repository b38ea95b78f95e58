/*
 * Routes three Bukkit command families (bot management, hopper wool counters and a help listing)
 * to the FakeBotManager and HopperCounterService passed in at construction, and offers tab
 * completion for them. onCommand first checks that the shengdian module is active, then dispatches
 * on the command's name to a handler. Each handler reports problems as chat messages and returns
 * true, so Bukkit never prints its own usage text. Bot subcommands need a player sender and a
 * permission, while counter subcommands work from any sender.
 */
package com.selmetix.shengdian;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.DyeColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /bot (别名: fakeplayer, 假人)             管理假人（创建/移除/列表/动作）
 * /counter (别名: hoppercounter, 漏斗计数)  漏斗对准羊毛计数
 * /shengdian (别名: 生电)                   帮助入口
 */
public final class ShengdianCommands implements CommandExecutor, TabCompleter {

    private final SelmeTix plugin;
    private final HopperCounterService counters;
    private final FakeBotManager bots;

    public ShengdianCommands(SelmeTix plugin, HopperCounterService counters, FakeBotManager bots) {
        this.plugin = plugin;
        this.counters = counters;
        this.bots = bots;
    }

    /**
     * Checked on every command, so disabling the module makes all three commands silently do
     * nothing; tab completion does not consult it.
     */
    private boolean enabled() {
        return plugin.moduleActive("shengdian");
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
        // Dispatch uses the command's name rather than the typed label, lower-cased with the root
        // locale so matching does not depend on the server's default locale.
        final String name = command.getName().toLowerCase(Locale.ROOT);
        if (!enabled()) return true;

        switch (name) {
            case "counter", "hoppercounter", "漏斗计数" -> { return handleCounter(sender, args); }
            case "bot", "fakeplayer", "假人" -> { return handleBot(sender, args); }
            case "shengdian", "生电" -> { return handleHelp(sender); }
            default -> {
                return true;
            }
        }
    }

    private boolean handleHelp(CommandSender sender) {
        MessageUtil.send(sender, "&6===== SelmeTix 生电 =====");
        MessageUtil.send(sender, "&e/bot create <名> &7- 在当前位置创建假人（强加载区块）");
        MessageUtil.send(sender, "&e/bot remove <名> &7- 移除假人");
        MessageUtil.send(sender, "&e/bot list &7- 列表");
        MessageUtil.send(sender, "&e/bot attack|use|stop <名> [间隔tick] &7- 动作");
        MessageUtil.send(sender, "&e/bot tphere <名> &7- 假人挪到你身边");
        MessageUtil.send(sender, "&e/counter [颜色] [reset] &7- 漏斗对准羊毛计数");
        return true;
    }

    /* ========== 漏斗计数 ========== */

    private boolean handleCounter(CommandSender sender, String[] args) {
        // With no arguments, every counter is shown and players additionally get the counter help;
        // console senders only get the totals.
        if (args.length == 0) {
            counters.showAll(sender);
            if (sender instanceof Player p) counters.help(p);
            return true;
        }
        // Reset keywords are tested before colour parsing, so "reset" is never read as a colour
        // name.
        if (args[0].equalsIgnoreCase("reset") || args[0].equalsIgnoreCase("清空")) {
            counters.resetAll();
            MessageUtil.send(sender, "&a已重置全部漏斗计数。");
            return true;
        }
        if (args[0].equalsIgnoreCase("help") || args[0].equalsIgnoreCase("帮助")) {
            if (sender instanceof Player p) counters.help(p);
            return true;
        }
        // Any first argument that is not reset or help is taken as a colour; e.g. "/counter red
        // reset" clears only red, while "/counter red" or "/counter red foo" just shows red's
        // count.
        org.bukkit.DyeColor dc = HopperCounterService.parseColor(args[0]);
        if (dc == null) {
            MessageUtil.send(sender, "&c未知颜色。可用: white, orange, magenta, light_blue, yellow, lime, pink, gray, light_gray, cyan, purple, blue, brown, green, red, black");
            return true;
        }
        if (args.length >= 2 && (args[1].equalsIgnoreCase("reset") || args[1].equalsIgnoreCase("清空"))) {
            counters.reset(dc);
            MessageUtil.send(sender, "&a已重置 &e" + dc.name().toLowerCase(Locale.ROOT) + " &a计数。");
            return true;
        }
        counters.show(sender, dc);
        return true;
    }

    /* ========== 假人 ========== */

    private boolean handleBot(CommandSender sender, String[] args) {
        // Bot commands take the calling Player, so console and other non-player senders are
        // refused first.
        if (!(sender instanceof Player player)) {
            MessageUtil.send(sender, "&c仅玩家可用。");
            return true;
        }
        // When the bot manager is not available the command returns without any message.
        if (!bots.isAvailable()) return true;
        // Either the bot permission or the plugin's admin permission is enough.
        if (!player.hasPermission("selmetix.shengdian.bot")
                && !player.hasPermission("selmetix.admin")) {
            MessageUtil.send(player, "&c没有权限 selmetix.shengdian.bot");
            return true;
        }
        // A bare /bot prints the help lines and then the current bot list.
        if (args.length == 0) {
            handleHelp(player);
            bots.list(player);
            return true;
        }

        // Subcommand aliases are matched after lower-casing; the arrow switch runs only the
        // matching branch, and every branch that succeeds falls out to the final return true.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create", "add", "spawn", "创建", "召唤" -> {
                if (args.length < 2) {
                    MessageUtil.send(player, "&e用法: /bot create <名字>");
                    return true;
                }
                // The manager reports failure as a non-null message string and success as null;
                // remove, setAction and tpHere below follow the same convention.
                String err = bots.create(player, args[1]);
                if (err != null) {
                    MessageUtil.send(player, "&c" + err);
                    return true;
                }
                MessageUtil.send(player, "&a假人 &e" + args[1] + " &a已创建，周围区块已强加载。");
            }
            case "remove", "kill", "delete", "移除", "删除" -> {
                if (args.length < 2) {
                    MessageUtil.send(player, "&e用法: /bot remove <名字>");
                    return true;
                }
                String err = bots.remove(player, args[1]);
                if (err != null) {
                    MessageUtil.send(player, "&c" + err);
                    return true;
                }
                MessageUtil.send(player, "&a已移除假人 &e" + args[1]);
            }
            case "list", "列表" -> bots.list(player);
            case "attack", "atk", "攻击" -> {
                if (args.length < 2) {
                    MessageUtil.send(player, "&e用法: /bot attack <名字> [间隔tick]");
                    return true;
                }
                // The optional third argument is the action interval in ticks; a missing or
                // non-numeric value becomes 20, so "/bot attack b1 abc" attacks every 20 ticks.
                int interval = args.length >= 3 ? parseInt(args[2], 20) : 20;
                String err = bots.setAction(player, args[1], FakeBotManager.Action.ATTACK, interval);
                if (err != null) {
                    MessageUtil.send(player, "&c" + err);
                    return true;
                }
                MessageUtil.send(player, "&a假人开始攻击（间隔 " + interval + " tick）");
            }
            case "use", "rightclick", "右键" -> {
                if (args.length < 2) {
                    MessageUtil.send(player, "&e用法: /bot use <名字> [间隔tick]");
                    return true;
                }
                int interval = args.length >= 3 ? parseInt(args[2], 20) : 20;
                String err = bots.setAction(player, args[1], FakeBotManager.Action.USE, interval);
                if (err != null) {
                    MessageUtil.send(player, "&c" + err);
                    return true;
                }
                MessageUtil.send(player, "&a假人开始右键交互（间隔 " + interval + " tick）");
            }
            case "stop", "停止" -> {
                if (args.length < 2) {
                    MessageUtil.send(player, "&e用法: /bot stop <名字>");
                    return true;
                }
                // Stopping is expressed as setting the NONE action, with the default interval of
                // 20.
                String err = bots.setAction(player, args[1], FakeBotManager.Action.NONE, 20);
                if (err != null) {
                    MessageUtil.send(player, "&c" + err);
                    return true;
                }
                MessageUtil.send(player, "&a假人已停止动作。");
            }
            case "tphere", "here", "过来" -> {
                if (args.length < 2) {
                    MessageUtil.send(player, "&e用法: /bot tphere <名字>");
                    return true;
                }
                String err = bots.tpHere(player, args[1]);
                if (err != null) {
                    MessageUtil.send(player, "&c" + err);
                    return true;
                }
                MessageUtil.send(player, "&a假人已移动到你身边。");
            }
            case "help", "帮助" -> handleHelp(player);
            default -> MessageUtil.send(player, "&c未知子命令。输入 /shengdian 查看帮助。");
        }
        return true;
    }

    /**
     * Any exception from parsing, such as a NumberFormatException on "abc" or on a number outside
     * the int range, yields the default.
     */
    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completion branches on the command name: the counter names get colour and keyword
        // suggestions, and every other name, including the help command, gets the bot suggestions.
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("counter") || name.equals("hoppercounter") || name.equals("漏斗计数")) {
            if (args.length == 1) {
                List<String> colors = new ArrayList<>();
                // Colour suggestions are the lower-cased DyeColor constants, followed by the reset
                // and help keywords.
                for (org.bukkit.DyeColor d : org.bukkit.DyeColor.values()) colors.add(d.name().toLowerCase(Locale.ROOT));
                colors.add("reset");
                colors.add("help");
                return filter(colors, args[0]);
            }
            if (args.length == 2) return filter(List.of("reset"), args[1]);
            return List.of();
        }
        if (args.length == 1) return filter(List.of("create", "remove", "list", "attack", "use", "stop", "tphere", "help"), args[0]);
        // The second argument completes existing bot names for any first argument except create,
        // list and help, including unknown subcommands.
        if (args.length == 2 && !args[0].equalsIgnoreCase("create") && !args[0].equalsIgnoreCase("list") && !args[0].equalsIgnoreCase("help")) {
            return filter(bots.all().stream().map(b -> b.name).toList(), args[1]);
        }
        if (args.length == 3 && (args[0].equalsIgnoreCase("attack") || args[0].equalsIgnoreCase("use"))) {
            // Interval suggestions are sample tick values; any integer can still be typed.
            return filter(List.of("10", "20", "40"), args[2]);
        }
        return List.of();
    }

    /**
     * Keeps, in source order, the entries that start with the typed prefix ignoring case; a null
     * prefix acts like an empty one and keeps everything, e.g. "re" on the colour list keeps red
     * and reset.
     */
    private static List<String> filter(List<String> src, String prefix) {
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String s : src) if (s.toLowerCase(Locale.ROOT).startsWith(p)) out.add(s);
        return out;
    }
}
