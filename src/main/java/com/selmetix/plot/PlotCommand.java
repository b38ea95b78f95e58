/*
 * Handles /plot for players. The first argument, lower-cased and "info" when absent, picks a
 * subcommand. Each subcommand looks up the plot under the player's current location through
 * PlotManager, acts on it and reports in chat. Claim, abandon, home lookup and listing are handed
 * to PlotManager, while trust changes mutate the Plot directly and then call plots.save(). Tab
 * completion offers the English subcommand names and, after trust or untrust, online player names.
 */
package com.selmetix.plot;

import com.selmetix.SelmeTix;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class PlotCommand implements CommandExecutor, TabCompleter {
    private final PlotManager plots;

    public PlotCommand(SelmeTix plugin, PlotManager plots) {
        this.plots = plots;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every subcommand depends on the sender's location or UUID, so any sender that is not a
        // player is refused.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("仅玩家可用");
            return true;
        }
        // Returning true marks the command as handled, so Bukkit prints no usage text while the
        // module is off.
        if (!plots.enabled()) return true;
        // English and Chinese aliases share each case, and unknown words fall through to help.
        String sub = args.length == 0 ? "info" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "claim", "认领" -> {
                // claim returns null on success and otherwise returns the error text shown to the
                // player. After success the plot is looked up again only to print its coordinates.
                String err = plots.claim(player, player.getLocation());
                if (err != null) { MessageUtil.send(player, "&c" + err); return true; }
                Plot p = plots.getPlotAt(player.getLocation());
                MessageUtil.send(player, "&a成功认领地皮 &f" + (p == null ? "" : p.getX() + ";" + p.getZ()));
            }
            case "abandon", "unclaim", "放弃" -> {
                Plot p = plots.getPlotAt(player.getLocation());
                // A false result from abandon ends the command with the "stand on your own plot"
                // message.
                if (!plots.abandon(player, p)) { MessageUtil.send(player, "&c无法放弃（请站在自己的地皮上）。"); return true; }
                MessageUtil.send(player, "&a已放弃此地皮。");
            }
            case "info", "信息" -> {
                // Roads are checked first so they get their own message instead of plot details.
                if (plots.isRoad(player.getLocation())) { MessageUtil.send(player, "&7你在道路上。"); return true; }
                // plotCoords yields the grid coordinates [x, z] even for unclaimed plots. The code
                // treats null as being outside a plot world.
                int[] c = plots.plotCoords(player.getLocation());
                Plot p = plots.getPlotAt(player.getLocation());
                if (c == null) { MessageUtil.send(player, "&7当前位置不是地皮世界。"); return true; }
                if (p == null) {
                    MessageUtil.send(player, "&a空地皮 &f" + c[0] + ";" + c[1] + " &7— 使用 /plot claim 认领");
                } else {
                    MessageUtil.send(player, "&a地皮 &f" + p.getX() + ";" + p.getZ() + " &7主人 &f" + p.ownerName()
                            + " &7信任 " + p.getTrusted().size() + " 人");
                }
            }
            case "trust", "信任" -> {
                if (args.length < 2) { MessageUtil.send(player, "&c用法：/plot trust <玩家>"); return true; }
                Plot p = plots.getPlotAt(player.getLocation());
                // Only the owner may change trust here, and admin status is not considered.
                if (p == null || !p.getOwner().equals(player.getUniqueId())) { MessageUtil.send(player, "&c请站在自己的地皮上。"); return true; }
                OfflinePlayer t = Bukkit.getOfflinePlayer(args[1]);
                if (t.getUniqueId().equals(player.getUniqueId())) { MessageUtil.send(player, "&c不能信任自己。"); return true; }
                // The name lookup is rejected only when the player has never played, is offline
                // and has no known name.
                if (!t.hasPlayedBefore() && !t.isOnline() && t.getName() == null) { MessageUtil.send(player, "&c找不到该玩家。"); return true; }
                p.addTrust(t.getUniqueId());
                plots.save();
                // Falls back to the name the player typed when the server knows none.
                String n = t.getName() == null ? args[1] : t.getName();
                MessageUtil.send(player, "&a已信任 &f" + n);
            }
            case "untrust", "取消信任" -> {
                if (args.length < 2) { MessageUtil.send(player, "&c用法：/plot untrust <玩家>"); return true; }
                Plot p = plots.getPlotAt(player.getLocation());
                if (p == null || !p.getOwner().equals(player.getUniqueId())) { MessageUtil.send(player, "&c请站在自己的地皮上。"); return true; }
                OfflinePlayer off = Bukkit.getOfflinePlayer(args[1]);
                // No check is made that the player was trusted, and removing an absent UUID
                // changes nothing.
                p.removeTrust(off.getUniqueId());
                plots.save();
                MessageUtil.send(player, "&a已取消信任。");
            }
            case "home", "回家" -> {
                List<Plot> mine = plots.plotsOf(player.getUniqueId());
                if (mine.isEmpty()) { MessageUtil.send(player, "&c你没有地皮。"); return true; }
                int idx = 0;
                if (args.length >= 2) {
                    // The user gives a 1-based index, so "3" becomes 2. Zero or negative input
                    // clamps to 0, and non-numeric input leaves 0.
                    try { idx = Math.max(0, Integer.parseInt(args[1]) - 1); } catch (Exception ignored) {}
                }
                // An out-of-range index falls back to the first plot: "5" with two plots gives 4,
                // then 0, and the reply says #1.
                if (idx >= mine.size()) idx = 0;
                Location home = plots.plotHome(mine.get(idx));
                if (home == null) { MessageUtil.send(player, "&c无法传送。"); return true; }
                player.teleport(home);
                MessageUtil.send(player, "&a已传送到地皮 #" + (idx + 1));
            }
            case "list", "列表" -> {
                List<Plot> mine = plots.plotsOf(player.getUniqueId());
                if (mine.isEmpty()) { MessageUtil.send(player, "&7没有地皮。"); return true; }
                MessageUtil.send(player, "&a你的地皮：");
                int i = 1;
                // The numbering matches home, so entry #2 is reached with /plot home 2.
                for (Plot p : mine) MessageUtil.sendRaw(player, "&7#" + (i++) + " " + p.getWorld() + " " + p.getX() + ";" + p.getZ());
            }
            case "delete", "admin" -> {
                // Either admin status or the selmetix.plot.admin permission is enough. Unlike the
                // abandon subcommand, a missing plot is caught here before abandon is called.
                if (!AdminAccess.isServerAdmin(player) && !player.hasPermission("selmetix.plot.admin")) {
                    MessageUtil.send(player, "&c没有管理权限。"); return true;
                }
                Plot p = plots.getPlotAt(player.getLocation());
                if (p == null) { MessageUtil.send(player, "&c脚下没有已认领的地皮。"); return true; }
                if (!plots.abandon(player, p)) { MessageUtil.send(player, "&c删除失败。"); return true; }
                MessageUtil.send(player, "&a已强制删除地皮。");
            }
            case "help", "帮助" -> help(player);
            default -> help(player);
        }
        return true;
    }

    private void help(Player player) {
        MessageUtil.send(player, "&e/plot claim &7认领 &e/plot abandon &7放弃 &e/plot info");
        MessageUtil.send(player, "&e/plot trust|untrust <玩家> &e/plot home [序号] &e/plot list");
        MessageUtil.send(player, "&e/plot delete &7管理员强制删除脚下地皮");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For the first argument, names are kept if they start with the lower-cased input, e.g.
        // "tr" gives trust.
        if (args.length == 1) {
            String p = args[0].toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            for (String s : List.of("claim", "abandon", "info", "trust", "untrust", "home", "list", "delete", "help")) {
                if (s.startsWith(p)) out.add(s);
            }
            return out;
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("trust") || args[0].equalsIgnoreCase("untrust"))) {
            List<String> out = new ArrayList<>();
            String p = args[1].toLowerCase(Locale.ROOT);
            for (Player pl : Bukkit.getOnlinePlayers()) {
                if (pl.getName().toLowerCase(Locale.ROOT).startsWith(p)) out.add(pl.getName());
            }
            return out;
        }
        // Bukkit falls back to its default player-name completion only when null is returned, so
        // this empty list suppresses suggestions.
        return List.of();
    }
}
