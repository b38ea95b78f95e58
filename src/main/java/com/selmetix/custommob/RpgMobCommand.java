/*
 * Handles /rpgmob by dispatching on the lower-cased first argument to list, spawn or reload, each
 * also accepted under a Chinese alias, all through CustomMobService. Tab completion offers the
 * English subcommands and the loaded RPG ids. When the rpgmobs module is off, every subcommand is
 * ignored silently.
 */
package com.selmetix.custommob;

import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * RPG 怪独立命令 /rpgmob。
 */
public final class RpgMobCommand implements CommandExecutor, TabCompleter {
    private final CustomMobService service;

    public RpgMobCommand(CustomMobService service) {
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true with no message means a disabled module produces no output at all, not
        // even Bukkit's usage text.
        if (!service.rpgEnabled()) {
            return true;
        }
        if (args.length == 0) {
            MessageUtil.send(sender, "&e/rpgmob list|spawn <id>|reload");
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "list", "列表" -> {
                MessageUtil.send(sender, "&6RPG Boss / 小怪：");
                for (CustomMobDef def : service.allRpg()) {
                    MessageUtil.send(sender, "&e" + def.id + " &7- " + def.displayName
                            + " &8(" + def.type + " HP" + (int) def.health + ")");
                }
            }
            case "spawn", "生成" -> {
                if (!(sender instanceof Player player)) {
                    MessageUtil.send(sender, "&c仅玩家可生成。");
                    return true;
                }
                // Either a server admin or the explicit spawn permission is enough.
                if (!AdminAccess.isServerAdmin(player) && !player.hasPermission("selmetix.rpgmob.spawn")) {
                    MessageUtil.send(player, "&c无权限。");
                    return true;
                }
                if (args.length < 2) {
                    MessageUtil.send(player, "&c用法：/rpgmob spawn <id>");
                    return true;
                }
                // The id is passed as typed and the service lower-cases it; an unknown id, a
                // disabled module and a non-living type all return null and get the same failure
                // message.
                LivingEntity e = service.spawnRpg(player.getLocation(), args[1]);
                if (e == null) {
                    MessageUtil.send(player, "&c生成失败。");
                } else {
                    MessageUtil.send(player, "&a已生成 RPG怪 &f" + args[1].toLowerCase(Locale.ROOT));
                }
            }
            case "reload", "重载" -> {
                // && binds tighter than ||, so a player admin passes without the permission;
                // reload refreshes survival definitions too, not just RPG ones.
                boolean ok = sender.hasPermission("selmetix.admin")
                        || sender instanceof Player pl && AdminAccess.isServerAdmin(pl);
                if (!ok) {
                    MessageUtil.send(sender, "&c无权限。");
                    return true;
                }
                service.reload();
                MessageUtil.send(sender, "&a已重载 RPG怪配置");
            }
            default -> MessageUtil.send(sender, "&e/rpgmob list|spawn <id>|reload");
        }
        // Every path returns true, so Bukkit never prints the plugin.yml usage string.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only English names are offered; the Chinese aliases still work when typed.
        if (args.length == 1) {
            return filter(args[0], Arrays.asList("list", "spawn", "reload"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("spawn")) {
            List<String> ids = new ArrayList<>();
            for (CustomMobDef d : service.allRpg()) {
                ids.add(d.id);
            }
            return filter(args[1], ids);
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix match that keeps each option's original casing; an empty or null
     * prefix returns every option.
     */
    private static List<String> filter(String prefix, List<String> options) {
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : options) {
            if (o.toLowerCase(Locale.ROOT).startsWith(p)) {
                out.add(o);
            }
        }
        return out;
    }
}
