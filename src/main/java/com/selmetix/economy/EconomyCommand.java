/*
 * Handles the balance, pay and eco commands for the economy module, including aliases remapped in
 * config, and offers tab completions. onCommand and onTabComplete both pass through resolveAction
 * to turn the typed label into one logical action. They then dispatch to a handler that validates
 * arguments and calls EconomyService for reads, transfers and admin changes. Every reply goes
 * through MessageUtil, and admin rights come from a permission node or AdminAccess.
 */
package com.selmetix.economy;

import com.selmetix.SelmeTix;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * 经济命令执行器：/balance /pay /eco，支持 config 自定义别名。
 */
public final class EconomyCommand implements CommandExecutor, TabCompleter {

    private final SelmeTix plugin;
    private final EconomyService eco;

    public EconomyCommand(SelmeTix plugin, EconomyService eco) {
        this.plugin = plugin;
        this.eco = eco;
    }

    private boolean enabled() {
        return plugin.moduleActive("economy");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true even when the economy module is off keeps the command silent, and Bukkit
        // shows no usage text.
        if (!enabled()) return true;
        String action = resolveAction(command, label);
        switch (action) {
            case "balance", "bal", "money" -> balance(sender, args);
            case "pay" -> pay(sender, args);
            case "eco" -> ecoAdmin(sender, args);
            default -> MessageUtil.send(sender, "&e/balance &7查余额 &e/pay <玩家> <金额> &7转账");
        }
        return true;
    }

    private void balance(CommandSender sender, String[] args) {
        if (args.length >= 1) {
            // Console senders pass this check without a permission test; players need canAdmin to
            // read someone else's balance.
            if (!(sender instanceof Player p) || canAdmin(p)) {
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
                // A target counts as unknown only when all three hold: no stored name, never
                // played and not online. Otherwise the typed name stands in wherever getName() is
                // null.
                if (target.getName() == null && !target.hasPlayedBefore() && !target.isOnline()) {
                    MessageUtil.send(sender, "&c玩家不存在。");
                    return;
                }
                MessageUtil.send(sender, "&a" + (target.getName() == null ? args[0] : target.getName())
                        + " &7余额：&f" + eco.format(eco.getBalance(target)));
                return;
            }
            MessageUtil.send(sender, "&c没有权限查看他人余额。");
            return;
        }
        if (sender instanceof Player p) {
            MessageUtil.send(p, "&a你的余额：&f" + eco.format(eco.getBalance(p))
                    + (eco.usingVault() ? " &7(Vault)" : " &7(内置)"));
        } else {
            MessageUtil.send(sender, "&c用法：/balance <玩家>");
        }
    }

    private void pay(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            MessageUtil.send(sender, "&c仅玩家可用。");
            return;
        }
        // When allow-pay is false the command ends with no message at all.
        if (!plugin.getConfig().getBoolean("modules.economy.allow-pay", true)) return;
        if (args.length < 2) {
            MessageUtil.send(p, "&c用法：/pay <玩家> <金额>");
            return;
        }
        // Only online players matched by exact name can receive, unlike /balance and /eco, which
        // accept offline players.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            MessageUtil.send(p, "&c玩家不在线。");
            return;
        }
        if (target.getUniqueId().equals(p.getUniqueId())) {
            MessageUtil.send(p, "&c不能转给自己。");
            return;
        }
        double amount;
        try {
            amount = Double.parseDouble(args[1]);
        } catch (NumberFormatException ex) {
            MessageUtil.send(p, "&c金额无效。"); return;
        }
        if (amount <= 0) {
            MessageUtil.send(p, "&c金额必须大于 0。"); return;
        }
        // Checks run in order: positive, then at most the configured cap (default 1,000,000), then
        // enough balance, so an oversized amount is reported before a shortfall.
        double max = plugin.getConfig().getDouble("modules.economy.max-pay", 1_000_000);
        if (amount > max) {
            MessageUtil.send(p, "&c单笔最多 " + eco.format(max)); return;
        }
        if (!eco.has(p, amount)) {
            MessageUtil.send(p, "&c余额不足（当前 " + eco.format(eco.getBalance(p)) + "）"); return;
        }
        // The withdrawal happens first. If it succeeds but the deposit to the target fails, the
        // same amount is deposited back to the payer: paying 50 removes 50, then returns 50. A
        // failed withdrawal needs no refund.
        boolean withdrawn = eco.withdraw(p, amount);
        if (withdrawn && eco.deposit(target, amount)) {
            MessageUtil.send(p, "&a已向 &f" + target.getName() + " &a转账 &f" + eco.format(amount));
            MessageUtil.send(target, "&a收到来自 &f" + p.getName() + " &a的 &f" + eco.format(amount));
        } else {
            if (withdrawn) eco.deposit(p, amount);
            MessageUtil.send(p, "&c转账失败。");
        }
    }

    private void ecoAdmin(CommandSender sender, String[] args) {
        if (sender instanceof Player p && !canAdmin(p)) {
            MessageUtil.send(sender, "&c没有权限。");
            return;
        }
        if (args.length < 3) {
            MessageUtil.send(sender, "&c用法：/eco <give|take|set> <玩家> <金额>");
            return;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        double amount;
        try {
            amount = Double.parseDouble(args[2]);
        } catch (NumberFormatException ex) {
            MessageUtil.send(sender, "&c金额无效。"); return;
        }
        // Zero is allowed and passes through, because EconomyService treats a non-positive amount
        // as an immediate success for deposit and withdraw.
        if (amount < 0) {
            MessageUtil.send(sender, "&c金额不能为负。"); return;
        }
        switch (sub) {
            case "give", "add" -> {
                eco.deposit(target, amount);
                MessageUtil.send(sender, "&a已给予 &f" + nameOf(target, args[1]) + " &a" + eco.format(amount));
            }
            case "take", "remove" -> {
                if (!eco.withdraw(target, amount)) {
                    MessageUtil.send(sender, "&c扣款失败（余额不足）。"); return;
                }
                MessageUtil.send(sender, "&a已扣除 &f" + nameOf(target, args[1]) + " &a" + eco.format(amount));
            }
            case "set" -> {
                double cur = eco.getBalance(target);
                // Set works by difference: with a current balance of 300, setting 100 withdraws
                // 200 and setting 500 deposits 200; an equal value changes nothing.
                if (amount > cur) eco.deposit(target, amount - cur);
                else if (amount < cur) eco.withdraw(target, cur - amount);
                MessageUtil.send(sender, "&a已设置 &f" + nameOf(target, args[1]) + " &a余额为 &f" + eco.format(amount));
            }
            default -> MessageUtil.send(sender, "&c用法：/eco <give|take|set> <玩家> <金额>");
        }
    }

    private static String nameOf(OfflinePlayer p, String fallback) {
        return p.getName() == null ? fallback : p.getName();
    }

    private boolean canAdmin(Player p) {
        return p.hasPermission("selmetix.economy.admin") || AdminAccess.isServerAdmin(p);
    }

    private String resolveAction(Command command, String label) {
        // Tries the typed label, then the registered command name, and only then the
        // modules.commands config section. In that section each key is a logical action and its
        // string value is a custom label, defaulting to the key itself. A match returns the key
        // lowercased; if that is not an economy action, onCommand shows the usage message. With no
        // match the plain command name is returned.
        String raw = label == null ? command.getName() : label;
        String low = raw.toLowerCase(Locale.ROOT);
        if (isLogical(low)) return low;
        String cmdName = command.getName().toLowerCase(Locale.ROOT);
        if (isLogical(cmdName)) return cmdName;
        ConfigurationSection sec =
                plugin.getConfig().getConfigurationSection("modules.commands");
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

    private static boolean isLogical(String name) {
        return switch (name) {
            case "balance", "bal", "money", "pay", "eco" -> true;
            default -> false;
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String action = resolveAction(command, alias);
        List<String> out = new ArrayList<>();
        // For eco, the first argument completes to give, take or set by case-insensitive prefix.
        // For the other actions the first argument, and for eco the second, complete to online
        // player names starting with the typed text.
        if ("eco".equals(action) && args.length == 1) {
            for (String s : List.of("give", "take", "set")) {
                if (s.startsWith(args[0].toLowerCase(Locale.ROOT))) out.add(s);
            }
        } else if (args.length == 1 && ("pay".equals(action) || "eco".equals(action) || "balance".equals(action)
                || "bal".equals(action) || "money".equals(action))) {
            String p = args[0].toLowerCase(Locale.ROOT);
            for (Player pl : Bukkit.getOnlinePlayers()) {
                if (pl.getName().toLowerCase(Locale.ROOT).startsWith(p)) out.add(pl.getName());
            }
            return out;
        } else if ("eco".equals(action) && args.length == 2) {
            String p = args[1].toLowerCase(Locale.ROOT);
            for (Player pl : Bukkit.getOnlinePlayers()) {
                if (pl.getName().toLowerCase(Locale.ROOT).startsWith(p)) out.add(pl.getName());
            }
            return out;
        } else return List.of();
        return out;
    }
}
