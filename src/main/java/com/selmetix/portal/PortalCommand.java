/*
 * Handles the /portal command for players, accepting English and Chinese aliases for each
 * subcommand and passing names on to PortalService. Non-player senders get a rejection, and when
 * the service is disabled the command does nothing. Tab completion suggests subcommand names and,
 * after certain subcommands, the names of existing portals, matched by case-insensitive prefix.
 */
package com.selmetix.portal;

import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** 传送门命令：/portal。 */
public final class PortalCommand implements CommandExecutor, TabCompleter {
    private final PortalService service;

    public PortalCommand(PortalService service) {
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("仅玩家可用");
            return true;
        }
        if (!service.enabled()) {
            return true;
        }
        // An empty command, "help" in any case or the Chinese help word shows the help text.
        if (args.length == 0 || args[0].equalsIgnoreCase("help") || args[0].equals("帮助")) {
            help(player);
            return true;
        }
        // Locale.ROOT keeps lowercasing independent of the server locale; the Chinese aliases are
        // unaffected by it.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "wand", "选区", "棒" -> service.giveWand(player);
            case "create", "创建", "add" -> {
                // Subcommands that take a name print their usage and stop when it is missing;
                // arguments beyond the name are ignored.
                if (args.length < 2) {
                    MessageUtil.send(player, "&c用法：/portal create <名称>");
                    return true;
                }
                service.create(player, args[1]);
            }
            case "dest", "setdest", "目标", "终点" -> {
                if (args.length < 2) {
                    MessageUtil.send(player, "&c用法：/portal dest <名称>");
                    return true;
                }
                service.setDest(player, args[1]);
            }
            case "delete", "del", "remove", "删除" -> {
                if (args.length < 2) {
                    MessageUtil.send(player, "&c用法：/portal delete <名称>");
                    return true;
                }
                service.delete(player, args[1]);
            }
            case "list", "列表" -> service.list(player);
            case "info", "信息" -> {
                if (args.length < 2) {
                    MessageUtil.send(player, "&c用法：/portal info <名称>");
                    return true;
                }
                service.info(player, args[1]);
            }
            // Unknown subcommands fall back to the help text.
            default -> help(player);
        }
        // Always returning true stops Bukkit from printing its own usage message.
        return true;
    }

    private void help(Player p) {
        MessageUtil.send(p, "&d===== 自定义传送门 =====");
        MessageUtil.send(p, "&e/portal wand &7领取选区棒（左键角1、右键角2）");
        MessageUtil.send(p, "&e/portal create <名称> &7用选区创建入口");
        MessageUtil.send(p, "&e/portal dest <名称> &7把当前位置设为目标");
        MessageUtil.send(p, "&e/portal list &7列表 · &e/portal delete <名称> &7删除");
        MessageUtil.send(p, "&7玩家走进入口区域即可传送到目标地图坐标");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Only English subcommand names are suggested, though the Chinese aliases still work
            // when typed.
            return filter(args[0], "wand", "create", "dest", "delete", "list", "info", "help");
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // Portal names are suggested after dest, delete, del, info and their Chinese forms,
            // but not after other aliases such as remove or setdest.
            if (sub.equals("dest") || sub.equals("delete") || sub.equals("del") || sub.equals("info")
                    || sub.equals("目标") || sub.equals("删除") || sub.equals("信息")) {
                return filter(args[1], service.all().keySet().toArray(new String[0]));
            }
        }
        return List.of();
    }

    private static List<String> filter(String prefix, String... opts) {
        // A null prefix matches every option; the options keep their original case in the result.
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : opts) {
            if (o != null && o.toLowerCase(Locale.ROOT).startsWith(p)) {
                out.add(o);
            }
        }
        return out;
    }
}
