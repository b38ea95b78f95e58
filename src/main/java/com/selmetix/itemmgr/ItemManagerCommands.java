/*
 * Implements item management: clearing a player's inventory, giving items by name, editing the
 * held item's name, lore, glow and amount, and an extra-backpack command whose work goes to
 * BackpackService. onCommand dispatches on the command's registered name to one private handler
 * each, and the clear, give, item and help handlers first check the itemmanager module through
 * enabled() and return silently when it is off. handleBackpack checks the backpack service's own
 * enabled flag instead. Permission checks share admin(), which treats non-player senders as
 * administrators, and tab completion offers player names or edit subcommands for the first
 * argument only.
 */
package com.selmetix.itemmgr;

import com.selmetix.SelmeTix;
import com.selmetix.addon.BackpackService;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MaterialNames;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Handlers for /clear, /give, /item and /bp. */
public final class ItemManagerCommands implements CommandExecutor, TabCompleter {

    private final SelmeTix plugin;
    private final BackpackService backpack;

    public ItemManagerCommands(SelmeTix plugin, BackpackService backpack) {
        this.plugin = plugin;
        this.backpack = backpack;
    }

    /**
     * Each handler queries this on every invocation rather than caching it.
     */
    public boolean enabled() {
        return plugin.moduleActive("itemmanager");
    }

    /**
     * Console and command blocks fall through to true, so only players are ever refused; a player
     * passes with server-admin status or either of the two permissions.
     */
    private boolean admin(CommandSender s) {
        if (s instanceof Player p) {
            return AdminAccess.isServerAdmin(p)
                    || p.hasPermission("selmetix.admin")
                    || p.hasPermission("selmetix.item.manage");
        }
        return true;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The switch uses the registered command name rather than the typed label, so aliases
        // declared for a command land in the same case; unknown names print the help text.
        String name = command.getName().toLowerCase(Locale.ROOT);
        switch (name) {
            case "clear", "ci", "clearinv", "清空背包" -> clear(sender, args);
            case "give", "给予" -> give(sender, args);
            case "item", "物品" -> item(sender, args);
            default -> help(sender);
        }
        return true;
    }

    private void help(CommandSender s) {
        if (!enabled()) return;
        MessageUtil.send(s, "&6§l物品与背包管理");
        MessageUtil.send(s, "&e/clear [玩家] &7清空物品栏（含盔甲/副手）");
        MessageUtil.send(s, "&e/give <玩家> <物品> [数量] &7给予物品（支持中文名）");
        MessageUtil.send(s, "&e/item name <名称> &7改手持物品名");
        MessageUtil.send(s, "&e/item lore <行1|行2> &7设置 Lore");
        MessageUtil.send(s, "&e/item glow &7附魔光效开关");
        MessageUtil.send(s, "&e/item amount <数量> &7改手持数量");
        MessageUtil.send(s, "&e/bp &7额外背包 · &e/bp open <玩家> · &e/bp clear [玩家]");
    }

    private void clear(CommandSender sender, String[] args) {
        if (!enabled()) return;
        Player target;
        // With a name argument, only admins may proceed, and the player must be online under that
        // exact name; with none, a player clears their own inventory and the console is told to
        // name a target.
        if (args.length >= 1) {
            if (!admin(sender)) { MessageUtil.send(sender, "&c清空他人需要管理员权限"); return; }
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) { MessageUtil.send(sender, "&c玩家不在线"); return; }
        } else {
            if (!(sender instanceof Player p)) {
                MessageUtil.send(sender, "&c控制台请指定玩家: /clear <玩家>");
                return;
            }
            target = p;
            if (!admin(p) && !p.hasPermission("selmetix.clear")) {
                // allow self-clear for everyone
            }
        }
        target.getInventory().clear();
        // Armor and off-hand are also reset explicitly, matching the help text's promise to
        // include them.
        target.getInventory().setArmorContents(null);
        target.getInventory().setItemInOffHand(null);
        MessageUtil.send(sender, "&a已清空 &e" + target.getName() + " &a的物品栏");
        // The target gets a notice only when someone else cleared them.
        if (!sender.equals(target)) MessageUtil.send(target, "&e你的物品栏已被清空");
    }

    private void give(CommandSender sender, String[] args) {
        if (!enabled()) return;
        // A player without admin rights may still give with selmetix.give; non-players already
        // pass through admin().
        if (!admin(sender) && !(sender instanceof Player p && p.hasPermission("selmetix.give"))) {
            MessageUtil.send(sender, "&c没有权限");
            return;
        }
        if (args.length < 2) {
            MessageUtil.send(sender, "&c用法: /give <玩家> <物品> [数量]");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            MessageUtil.send(sender, "&c玩家不在线");
            return;
        }
        // MaterialNames.resolve maps the typed name to a Material; null, AIR and materials that
        // are not items are rejected.
        Material mat = MaterialNames.resolve(args[1]);
        if (mat == null || mat == Material.AIR || !mat.isItem()) {
            MessageUtil.send(sender, "&c未知物品: " + args[1]);
            return;
        }
        int amount = 1;
        if (args.length >= 3) {
            // The requested amount is clamped to 1 through 2304 (36 slots of 64): 0 or -5 becomes
            // 1 and 5000 becomes 2304, while text that is not an integer aborts with a message
            // before anything is given.
            try { amount = Math.max(1, Math.min(36 * 64, Integer.parseInt(args[2]))); }
            catch (NumberFormatException e) { MessageUtil.send(sender, "&c数量无效"); return; }
        }
        int left = amount;
        // Stacks are built no larger than the material's max stack size: 150 of a 64-stack item
        // goes in as 64, 64 and 22, while 3 swords go in as three stacks of 1. Anything addItem
        // cannot fit is dropped at the target's location instead of being lost.
        while (left > 0) {
            int n = Math.min(left, mat.getMaxStackSize());
            ItemStack give = new ItemStack(mat, n);
            HashMap<Integer, ItemStack> leftover = target.getInventory().addItem(give);
            if (!leftover.isEmpty()) {
                for (ItemStack drop : leftover.values()) {
                    target.getWorld().dropItemNaturally(target.getLocation(), drop);
                }
            }
            left -= n;
        }
        // The reported amount is the clamped request, including any part that was dropped on the
        // ground.
        MessageUtil.send(sender, "&a已给予 &e" + target.getName() + " &f" + amount + "x " + mat.name().toLowerCase(Locale.ROOT));
        if (!sender.equals(target)) {
            MessageUtil.send(target, "&a收到 &f" + amount + "x " + mat.name().toLowerCase(Locale.ROOT));
        }
    }

    private void item(CommandSender sender, String[] args) {
        if (!enabled()) return;
        if (!(sender instanceof Player p)) {
            MessageUtil.send(sender, "&c仅玩家可用");
            return;
        }
        if (!admin(p) && !p.hasPermission("selmetix.item.edit")) {
            MessageUtil.send(p, "&c没有权限");
            return;
        }
        if (args.length == 0) {
            MessageUtil.send(p, "&c用法: /item name|lore|glow|amount …");
            return;
        }
        // An empty main hand reports AIR, which stops every subcommand here before the meta is
        // fetched.
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType() == Material.AIR) {
            MessageUtil.send(p, "&c请手持物品");
            return;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        ItemMeta meta = hand.getItemMeta();
        if (meta == null) {
            MessageUtil.send(p, "&c该物品无法编辑");
            return;
        }
        // A null result means no known enchantment name resolved; the glow case then reports that
        // it cannot add a glow.
        Enchantment glowEnc = glowEnchant();
        switch (sub) {
            case "name", "rename", "改名" -> {
                if (args.length < 2) { MessageUtil.send(p, "&c用法: /item name <名称...>"); return; }
                // Remaining arguments are rejoined with single spaces so multi-word names survive,
                // then passed through MessageUtil.color.
                String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                meta.setDisplayName(MessageUtil.color(name));
                // getItemMeta hands back a copy, so changes reach the item only once it is written
                // back with setItemMeta.
                hand.setItemMeta(meta);
                MessageUtil.send(p, "&a已改名");
            }
            case "lore", "描述" -> {
                if (args.length < 2) { MessageUtil.send(p, "&c用法: /item lore <行1|行2|…>"); return; }
                String raw = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                List<String> lines = new ArrayList<>();
                // Each pipe-separated segment becomes one trimmed line, so a | b | c gives three
                // lines, while trailing empty segments are dropped by String.split.
                for (String line : raw.split("\\|")) lines.add(MessageUtil.color(line.trim()));
                meta.setLore(lines);
                hand.setItemMeta(meta);
                MessageUtil.send(p, "&a已设置 Lore &e" + lines.size() + " &a行");
            }
            case "glow", "发光" -> {
                // Toggles on whether the enchantment is present: an item that already carries it,
                // even from real enchanting, loses it and the hide flag. Otherwise level 1 is
                // added with the level restriction ignored and HIDE_ENCHANTS set so only the
                // shimmer shows.
                if (glowEnc != null && meta.hasEnchant(glowEnc)) {
                    meta.removeEnchant(glowEnc);
                    meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
                    hand.setItemMeta(meta);
                    MessageUtil.send(p, "&e已关闭光效");
                } else if (glowEnc != null) {
                    meta.addEnchant(glowEnc, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    hand.setItemMeta(meta);
                    MessageUtil.send(p, "&a已开启光效");
                } else {
                    MessageUtil.send(p, "&c当前版本无法添加光效");
                }
            }
            case "amount", "数量", "count" -> {
                if (args.length < 2) { MessageUtil.send(p, "&c用法: /item amount <1-64>"); return; }
                try {
                    // Clamped to 1 through 64, so 0 becomes 1 and 100 becomes 64; setAmount acts
                    // on the held stack directly with no meta write.
                    int n = Math.max(1, Math.min(64, Integer.parseInt(args[1])));
                    hand.setAmount(n);
                    MessageUtil.send(p, "&a数量设为 &e" + n);
                } catch (NumberFormatException e) {
                    MessageUtil.send(p, "&c数量无效");
                }
            }
            default -> MessageUtil.send(p, "&c用法: /item name|lore|glow|amount");
        }
    }

    @SuppressWarnings("deprecation")
    private static Enchantment glowEnchant() {
        // Looks up enchantments by name in order and returns the first that exists, or null when
        // none of the three names resolves.
        Enchantment e = Enchantment.getByName("DURABILITY");
        if (e != null) return e;
        e = Enchantment.getByName("UNBREAKING");
        if (e != null) return e;
        e = Enchantment.getByName("LURE");
        return e;
    }

    /**
     * With no arguments or an unrecognised subcommand, the player's own backpack opens. The open,
     * see and 查看 subcommands view another online player's backpack, and clear empties one's own
     * or, with a name and admin rights, someone else's.
     */
    public void handleBackpack(Player p, String[] args) {
        if (!backpack.enabled()) return;
        if (args.length == 0) { backpack.open(p); return; }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Viewing someone else's backpack needs admin or selmetix.backpack.admin.
        if (sub.equals("open") || sub.equals("查看") || sub.equals("see")) {
            if (!admin(p) && !p.hasPermission("selmetix.backpack.admin")) {
                MessageUtil.send(p, "&c没有权限");
                return;
            }
            if (args.length < 2) { MessageUtil.send(p, "&c用法: /bp open <玩家>"); return; }
            Player t = Bukkit.getPlayerExact(args[1]);
            if (t == null) { MessageUtil.send(p, "&c玩家不在线"); return; }
            backpack.openAs(p, t);
            return;
        }
        if (sub.equals("clear") || sub.equals("清空")) {
            Player t = p;
            if (args.length >= 2) {
                if (!admin(p) && !p.hasPermission("selmetix.backpack.admin")) {
                    MessageUtil.send(p, "&c没有权限清空他人");
                    return;
                }
                t = Bukkit.getPlayerExact(args[1]);
                if (t == null) { MessageUtil.send(p, "&c玩家不在线"); return; }
            }
            backpack.clear(t);
            MessageUtil.send(p, "&a已清空 &e" + t.getName() + " &a的额外背包");
            return;
        }
        if (sub.equals("help") || sub.equals("帮助")) {
            MessageUtil.send(p, "&e/bp &7打开 · &e/bp open <玩家> &7管理 · &e/bp clear [玩家]");
            return;
        }
        backpack.open(p);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("clear") || name.equals("ci") || name.equals("clearinv") || name.equals("清空背包")) {
            if (args.length == 1) return playerNames(args[0]);
        }
        if (name.equals("give") || name.equals("给予")) {
            if (args.length == 1) return playerNames(args[0]);
        }
        if (name.equals("item") || name.equals("物品")) {
            // Only the first argument is completed for each command; give gets no item-name
            // suggestions.
            if (args.length == 1) return filter(args[0], "name", "lore", "glow", "amount");
        }
        return List.of();
    }

    /**
     * Matches online player names by prefix, ignoring case, and returns them with their real
     * capitalisation.
     */
    private static List<String> playerNames(String prefix) {
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (Player pl : Bukkit.getOnlinePlayers()) {
            if (pl.getName().toLowerCase(Locale.ROOT).startsWith(p)) out.add(pl.getName());
        }
        return out;
    }

    private static List<String> filter(String prefix, String... opts) {
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : opts) if (o.toLowerCase(Locale.ROOT).startsWith(p)) out.add(o);
        return out;
    }
}
