/*
 * Handles the menu command for players. With no argument it lists each loaded menu's command and
 * id, then opens the menu with id "main" if one exists. With an argument it looks the menu up
 * first as a menu id, then as a menu command name, and opens it through the plugin's MenuGui. Tab
 * completion offers menu ids that start with the lowercased first argument.
 */
package com.selmetix.menu;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** 按菜单 id 或菜单命令名打开对应 GUI。 */
public final class MenuCommand implements CommandExecutor, TabCompleter {

    private final SelmeTix plugin;
    private final MenuManager menus;

    public MenuCommand(SelmeTix plugin, MenuManager menus) {
        this.plugin = plugin;
        this.menus = menus;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("仅玩家可用");
            return true;
        }
        // When the module is inactive the command does nothing and prints nothing.
        if (!menus.enabled()) return true;
        if (args.length == 0) {
            MessageUtil.send(player, "&a可用菜单：");
            for (MenuDefinition m : menus.all().values()) {
                MessageUtil.sendRaw(player, "&7- &f/" + m.getCommand() + " &8(" + m.getId() + ")");
            }
            MenuDefinition main = menus.get("main");
            if (main != null) plugin.getMenuGui().open(player, main);
            return true;
        }
        MenuDefinition def = menus.get(args[0]);
        // A menu id takes priority over a command name when both match.
        if (def == null) def = menus.byCommand(args[0]);
        if (def == null) {
            MessageUtil.send(player, "&c找不到菜单 &f" + args[0]);
            return true;
        }
        plugin.getMenuGui().open(player, def);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1) return List.of();
        // Only the typed prefix is lowercased, so a menu id containing uppercase letters is never
        // suggested.
        String p = args[0].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String id : menus.all().keySet()) {
            if (id.startsWith(p)) out.add(id);
        }
        return out;
    }
}
