/*
 * Handles the market command for players. With no arguments it opens the browse view on page 0.
 * Otherwise the lower-cased first argument picks a sub-command by its English or Chinese alias.
 * Sell and cancel parse their number and pass it to the market manager, which returns an error
 * text or null on success, and the reply is chosen from that. A bare number is treated as a sell
 * price, anything else shows help, and tab completion offers the English sub-command names.
 */
package com.selmetix.market;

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

/**
 * /market, /ah, /交易所 —— 拍卖行命令入口（含中文子命令别名）。
 */
public final class MarketCommand implements CommandExecutor, TabCompleter {

    private final SelmeTix plugin;
    private final MarketManager market;
    private final MarketGui gui;

    public MarketCommand(final SelmeTix plugin, final MarketManager market, final MarketGui gui) {
        this.plugin = plugin;
        this.market = market;
        this.gui = gui;
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label,
                             final String[] args) {
        // Non-player senders get one message and nothing else. Returning true keeps Bukkit from
        // printing the command's usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("仅玩家可用");
            return true;
        }
        // When the market is disabled, every form of the command quietly does nothing.
        if (!market.enabled()) {
            return true;
        }
        if (args.length == 0) {
            gui.openBrowse(player, 0);
            return true;
        }

        // Locale.ROOT keeps lower-casing independent of the server's locale. The Chinese aliases
        // pass through unchanged.
        final String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "sell", "上架", "出售" -> {
                if (args.length < 2) {
                    MessageUtil.send(player, "&c用法：/market sell <价格> &7（主手拿着要卖的物品）");
                    return true;
                }
                final double price;
                try {
                    // Any text Double.parseDouble accepts reaches market.sell as is, for example
                    // "1e3" becomes 1000.0. Price rules are left to market.sell.
                    price = Double.parseDouble(args[1]);
                } catch (final NumberFormatException ex) {
                    MessageUtil.send(player, "&c价格无效。");
                    return true;
                }
                // sell returns null on success, or a message that is shown in red.
                final String err = market.sell(player, price);
                if (err != null) {
                    MessageUtil.send(player, "&c" + err);
                } else {
                    MessageUtil.send(player, "&a已上架！价格 &f"
                            + plugin.getEconomyService().format(price) + " &7· 打开 /market 查看");
                }
            }
            case "mine", "我的", "listings" -> gui.openMine(player, 0);
            case "mail", "邮箱", "collect" -> market.deliverMail(player);
            case "cancel", "下架" -> {
                if (args.length < 2) {
                    MessageUtil.send(player, "&c用法：/market cancel <编号>");
                    return true;
                }
                final int id;
                try {
                    // Every '#' is removed before parsing, so "#12", as shown in the GUI lore,
                    // gives 12. "1#2" also gives 12.
                    id = Integer.parseInt(args[1].replace("#", ""));
                } catch (final NumberFormatException ex) {
                    MessageUtil.send(player, "&c编号无效。");
                    return true;
                }
                // cancel follows the same contract as sell: null means the listing was withdrawn,
                // and anything else is the error to show.
                final String err = market.cancel(player, id);
                if (err != null) {
                    MessageUtil.send(player, "&c" + err);
                } else {
                    MessageUtil.send(player, "&a已下架。");
                }
            }
            case "help", "帮助" -> help(player);
            case "open", "browse", "ah" -> gui.openBrowse(player, 0);
            // Fallback for "/market 100", which sells at 100 just like "/market sell 100". Any
            // other unknown word, including a mistyped sub-command, falls to the
            // NumberFormatException and shows help.
            default -> {
                // 兼容 /market <价格>
                try {
                    final double price = Double.parseDouble(sub);
                    final String err = market.sell(player, price);
                    if (err != null) {
                        MessageUtil.send(player, "&c" + err);
                    } else {
                        MessageUtil.send(player, "&a已上架！价格 &f"
                                + plugin.getEconomyService().format(price));
                    }
                } catch (final NumberFormatException ex) {
                    help(player);
                }
            }
        }
        // Always returns true, so Bukkit never adds its own usage message on top of these replies.
        return true;
    }

    private void help(final Player player) {
        MessageUtil.send(player, "&e/market &7打开交易所");
        MessageUtil.send(player, "&e/market sell <价格> &7主手物品上架");
        MessageUtil.send(player, "&e/market mine &7我的挂单 &e/market mail &7领取邮箱");
        MessageUtil.send(player, "&e/market cancel <编号> &7下架");
        MessageUtil.send(player, "&7也可使用 &e/ah &7或 &e/交易所");
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command,
                                      final String alias, final String[] args) {
        // Only the first argument is completed, by prefix, and only from the English names.
        // Chinese aliases and ah, browse, listings and collect are never suggested. For example,
        // "m" yields mine and mail, and "" yields all six.
        if (args.length == 1) {
            final String p = args[0].toLowerCase(Locale.ROOT);
            final List<String> out = new ArrayList<>();
            for (String s : List.of("sell", "mine", "mail", "cancel", "help", "open")) {
                if (s.startsWith(p)) {
                    out.add(s);
                }
            }
            return out;
        }
        return List.of();
    }
}
