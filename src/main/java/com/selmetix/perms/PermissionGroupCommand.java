package com.selmetix.perms;

import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** 权限组命令：/group list | info [玩家] | set <玩家> <组>。 */
public final class PermissionGroupCommand implements CommandExecutor, TabCompleter {
    private final PermissionGroupService service;

    public PermissionGroupCommand(PermissionGroupService service) {
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("仅玩家可用");
            return true;
        }
        // When the module is off, the command does nothing and sends no message.
        if (!service.enabled()) return true;
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "list", "列表" -> service.cmdList(player);
            case "info", "信息" -> service.cmdInfo(player, args.length >= 2 ? args[1] : null);
            case "set", "设置" -> {
                if (args.length < 3) {
                    MessageUtil.send(player, "&c用法：/group set <玩家> <组>");
                    return true;
                }
                // Permission and unknown-group messages come from the service.
                service.cmdSet(player, args[1], args[2]);
            }
            default -> {
                MessageUtil.send(player, "&d===== 权限组 =====");
                MessageUtil.send(player, "&e/group list &7查看权限组");
                MessageUtil.send(player, "&e/group info [玩家] &7查看权限组信息");
                MessageUtil.send(player, "&e/group set <玩家> <组> &7设置玩家权限组");
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> opts = new ArrayList<>();
        String sub = args.length > 1 ? args[0].toLowerCase(Locale.ROOT) : "";
        if (args.length == 1) {
            opts.add("list");
            opts.add("info");
            // set is offered only to those allowed to use it.
            if (sender instanceof Player p && service.isAdminCmd(p)) opts.add("set");
        } else if (args.length == 2 && (sub.equals("info") || sub.equals("set"))) {
            for (Player p : Bukkit.getOnlinePlayers()) opts.add(p.getName());
        } else if (args.length == 3 && sub.equals("set")) {
            opts.addAll(service.groups().keySet());
        }
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : opts) if (o.toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(o);
        return out;
    }
}
