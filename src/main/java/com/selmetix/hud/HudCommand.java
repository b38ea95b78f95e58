/*
 * Handles the /hud command and its tab completion, and listens for players leaving. The open,
 * close, list and reload subcommands, each also accepted under a Chinese alias, go to a HudBridge
 * to show or close a layout on a player, and to a HudLayoutStore to list and reload layouts. While
 * the bridge reports itself disabled, the command prints nothing. Quitting players are handed to
 * the bridge's forget method.
 */
package com.selmetix.hud;

import com.selmetix.SelmeTix;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public final class HudCommand implements CommandExecutor, TabCompleter, Listener {

    private final SelmeTix plugin;
    private final HudBridge bridge;
    private final HudLayoutStore store;

    public HudCommand(SelmeTix plugin, HudBridge bridge, HudLayoutStore store) {
        this.plugin = plugin;
        this.bridge = bridge;
        this.store = store;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path returns true, so Bukkit never prints the plugin.yml usage text, even when the
        // HUD module is off.
        if (!bridge.enabled()) return true;
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            if (!bridge.enabled()) return true;
            MessageUtil.send(sender, "&e/hud open [布局] &7打开界面");
            MessageUtil.send(sender, "&e/hud close &7关闭");
            MessageUtil.send(sender, "&e/hud list &7布局列表");
            MessageUtil.send(sender, "&e/hud reload &7重载（管理）");
            return true;
        }
        // Locale.ROOT lower-casing makes matching case-insensitive whatever the server locale, so
        // OPEN and Open both reach the open case.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "open", "打开" -> {
                if (!(sender instanceof Player p)) { MessageUtil.send(sender, "&c仅玩家"); return true; }
                // Without a layout argument, the id comes from the config key
                // modules.hudui.join-layout, falling back to lobby when that key is unset.
                String id = args.length >= 2 ? args[1] : plugin.getConfig().getString("modules.hudui.join-layout", "lobby");
                bridge.open(p, id);
            }
            case "close", "关闭" -> {
                if (sender instanceof Player p) bridge.close(p);
            }
            case "list", "列表" -> {
                MessageUtil.send(sender, "&6===== HUD 布局 =====");
                for (Map.Entry<String, Map<String, Object>> e : store.all().entrySet()) {
                    Object cmd = e.getValue().get("command");
                    // A layout with no command entry is listed under its own key, so a layout
                    // arena without one shows as /arena.
                    String c = cmd == null ? e.getKey() : String.valueOf(cmd);
                    MessageUtil.send(sender, "&e/" + c + " &7→ 布局 &f" + e.getKey());
                }
            }
            case "reload", "重载" -> {
                // Non-player senders such as the console skip this check and may reload.
                if (sender instanceof Player p && !AdminAccess.isServerAdmin(p) && !p.hasPermission("selmetix.admin")) {
                    MessageUtil.send(sender, "&c没有权限");
                    return true;
                }
                store.reload();
                MessageUtil.send(sender, "&a已重载 HUD 布局与打开指令");
            }
            default -> MessageUtil.send(sender, "&c用法: /hud open|close|list|reload");
        }
        return true;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        bridge.forget(e.getPlayer());
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return filter(args[0], "open", "close", "list", "reload", "help");
        // Only the English subcommand names are suggested, and layout ids are offered only for the
        // second argument of open.
        if (args.length == 2 && args[0].equalsIgnoreCase("open"))
            return filter(args[1], store.all().keySet().toArray(new String[0]));
        return List.of();
    }

    private static List<String> filter(String prefix, String... opts) {
        // The prefix match ignores case but returns options in their original casing, and a null
        // or empty prefix keeps every option.
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : opts) if (o.toLowerCase(Locale.ROOT).startsWith(p)) out.add(o);
        return out;
    }
}
