package com.selmetix.feature;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** 家园 sethome / home / homes / delhome */
public final class HomeCommand implements CommandExecutor, TabCompleter {

    private final SelmeTix plugin;
    private final HomeManager homes;

    public HomeCommand(SelmeTix plugin, HomeManager homes) {
        this.plugin = plugin;
        this.homes = homes;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) { sender.sendMessage("仅玩家可用"); return true; }
        // When the module is off, every home command does nothing and sends no message.
        if (!homes.enabled()) return true;
        String name = args.length > 0 ? args[0] : null;
        switch (resolveAction(command, label)) {
            case "sethome" -> {
                String err = homes.setHome(player, name);
                if (err != null) MessageUtil.send(player, "&c" + err);
                else MessageUtil.send(player, "&a已设置家园 &f" + (name == null ? "home" : name));
            }
            case "home" -> {
                Location loc = homes.getHome(player.getUniqueId(), name);
                if (loc == null || loc.getWorld() == null) {
                    MessageUtil.send(player, "&c找不到家园。&7已有：" + String.join(", ", homes.names(player.getUniqueId())));
                    return true;
                }
                teleport(player, loc);
            }
            case "homes" -> MessageUtil.send(player, "&a你的家园（" + homes.names(player.getUniqueId()).size() + "/"
                    + homes.maxHomes() + "）：&f" + String.join(", ", homes.names(player.getUniqueId())));
            case "delhome" -> {
                if (name == null) { MessageUtil.send(player, "&c用法：/delhome <名称>"); return true; }
                String err = homes.delHome(player, name);
                if (err != null) MessageUtil.send(player, "&c" + err);
                else MessageUtil.send(player, "&a已删除家园 &f" + name);
            }
            default -> MessageUtil.send(player, "&e/sethome &7/home &7/homes &7/delhome");
        }
        return true;
    }

    /**
     * Same warm-up as /tpaccept: moving more than about 1.22 blocks before it ends cancels the
     * teleport.
     */
    private void teleport(Player player, Location loc) {
        int warm = Math.max(0, homes.warmup());
        if (warm <= 0) {
            player.teleport(loc);
            MessageUtil.send(player, "&a已回家。");
            return;
        }
        MessageUtil.send(player, "&e" + warm + " 秒后传送，请勿移动…");
        Location start = player.getLocation().clone();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            if (!player.getWorld().equals(start.getWorld()) || player.getLocation().distanceSquared(start) > 1.5) {
                MessageUtil.send(player, "&c移动取消了传送。");
                return;
            }
            player.teleport(loc);
            MessageUtil.send(player, "&a已回家。");
        }, warm * 20L);
    }

    private String resolveAction(Command command, String label) {
        // Label first, then the command name, then the custom names under modules.commands.
        String raw = label == null ? command.getName() : label;
        String low = raw.toLowerCase(Locale.ROOT);
        if (isLogical(low)) return low;
        String cmdName = command.getName().toLowerCase(Locale.ROOT);
        if (isLogical(cmdName)) return cmdName;
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("modules.commands");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                String custom = sec.getString(key, key);
                if (custom != null && (custom.equalsIgnoreCase(raw) || custom.equalsIgnoreCase(cmdName))) {
                    return key.toLowerCase(Locale.ROOT);
                }
            }
        }
        return cmdName;
    }

    private static boolean isLogical(String n) {
        return switch (n) {
            case "sethome", "home", "homes", "delhome" -> true;
            default -> false;
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the home name of /home and /delhome is completed.
        if (!(sender instanceof Player player) || args.length != 1) return List.of();
        String action = resolveAction(command, alias);
        if (!action.equals("home") && !action.equals("delhome")) return List.of();
        String p = args[0].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String n : homes.names(player.getUniqueId())) if (n.startsWith(p)) out.add(n);
        return out;
    }
}
