/*
 * Handles the /cmob command and its tab completion, handing the definition list, spawning and
 * reloading to CustomMobService. onCommand lowercases the first argument and routes it by an
 * English or Chinese keyword. Each branch checks its own sender type and permissions before
 * calling the service. Completion suggests only the English subcommands and, after spawn, the ids
 * from service.all(), filtered by case-insensitive prefix.
 */
package com.selmetix.custommob;

import com.selmetix.SelmeTix;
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

/** /cmob 管理与测试。 */
public final class CustomMobCommand implements CommandExecutor, TabCompleter {
    private final SelmeTix plugin;
    private final CustomMobService service;

    public CustomMobCommand(SelmeTix plugin, CustomMobService service) {
        this.plugin = plugin;
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // When the service is disabled, every invocation is silently ignored; returning true also
        // stops Bukkit from printing the command's usage text.
        if (!service.enabled()) return true;
        if (args.length == 0) {
            MessageUtil.send(sender, "&e/cmob list|spawn <id>|reload");
            return true;
        }
        // Lowercasing with Locale.ROOT lets LIST or List match whatever the server locale is; the
        // Chinese aliases are unaffected.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "list", "列表" -> {
                MessageUtil.send(sender, "&6自定义怪列表：");
                for (CustomMobDef def : service.all()) {
                    // Health is cast to int only for display, so a health of 40.7 shows as HP40.
                    MessageUtil.send(sender, "&e" + def.id + " &7- " + def.displayName
                            + " &8(" + def.type + " HP" + (int) def.health + ")");
                }
            }
            case "spawn", "生成" -> {
                // The mob spawns at the sender's own location, so the console and other non-player
                // senders are rejected before any permission check.
                if (!(sender instanceof Player player)) {
                    MessageUtil.send(sender, "&c仅玩家可生成。");
                    return true;
                }
                // Server admin status or the dedicated spawn node is enough on its own.
                if (!AdminAccess.isServerAdmin(player) && !player.hasPermission("selmetix.custommob.spawn")) {
                    MessageUtil.send(player, "&c无权限。");
                    return true;
                }
                if (args.length < 2) {
                    MessageUtil.send(player, "&c用法：/cmob spawn <id>");
                    return true;
                }
                // The second argument is passed exactly as typed, and a null result counts as
                // failure; the confirmation echoes the id lowercased.
                LivingEntity e = service.spawn(player.getLocation(), args[1]);
                if (e == null) {
                    MessageUtil.send(player, "&c生成失败。");
                } else {
                    MessageUtil.send(player, "&a已生成 &f" + args[1].toLowerCase(Locale.ROOT));
                }
            }
            case "reload", "重载" -> {
                // The admin node is checked for any sender, including the console, while the
                // server-admin check applies only to players.
                boolean ok = sender.hasPermission("selmetix.admin")
                        || (sender instanceof Player pl && AdminAccess.isServerAdmin(pl));
                if (!ok) {
                    MessageUtil.send(sender, "&c无权限。");
                    return true;
                }
                service.reload();
                MessageUtil.send(sender, "&a已重载 custommobs.yml");
            }
            default -> MessageUtil.send(sender, "&e/cmob list|spawn <id>|reload");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return filter(args[0], Arrays.asList("list", "spawn", "reload"));
        // Only the literal word spawn, in any case, brings up id suggestions; the Chinese alias
        // gets none.
        if (args.length == 2 && args[0].equalsIgnoreCase("spawn")) {
            List<String> ids = new ArrayList<>();
            for (CustomMobDef d : service.all()) ids.add(d.id);
            return filter(args[1], ids);
        }
        return List.of();
    }

    /**
     * Matches by case-insensitive prefix but returns options in their original casing, and a null
     * prefix matches everything; for example, SP against list, spawn and reload gives [spawn].
     */
    private static List<String> filter(String prefix, List<String> options) {
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : options) if (o.toLowerCase(Locale.ROOT).startsWith(p)) out.add(o);
        return out;
    }
}
