/*
 * Serves several command labels through one executor and tab completer. The short labels (`stats`,
 * `class`, `skill`, `skills` and their aliases) act on their arguments directly. Any other label
 * reads `args[0]` as a subcommand. Non-players are turned away, and nothing happens while the RPG
 * service is disabled. Most work is passed to `RpgService` and `RpgGui`. The admin branch writes
 * `RpgProfile` fields itself, then sets `dirty` and calls `applyAttributes`.
 */
package com.selmetix.rpg;

import com.selmetix.SelmeTix;
import com.selmetix.util.AdminAccess;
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

public final class RpgCommand implements CommandExecutor, TabCompleter {
    private final SelmeTix plugin;
    private final RpgService rpg;
    private final RpgGui gui;

    public RpgCommand(SelmeTix plugin, RpgService rpg, RpgGui gui) {
        this.plugin = plugin;
        this.rpg = rpg;
        this.gui = gui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true after the message keeps Bukkit from printing the registered usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("仅玩家可用");
            return true;
        }
        // A disabled service gives no feedback at all.
        if (!rpg.enabled()) return true;
        // Dispatch uses the label the player typed, not the command's registered name, so each
        // alias picks its own branch. ROOT lower-casing makes `STATS` match `stats`.
        String cmd = label.toLowerCase(Locale.ROOT);

        if (cmd.equals("stats") || cmd.equals("stat") || cmd.equals("属性")) {
            rpg.showStats(player);
            return true;
        }
        if (cmd.equals("class") || cmd.equals("转职")) {
            if (args.length < 1) {
                MessageUtil.send(player, "&e用法：/class <warrior|mage|archer|assassin|paladin|necromancer>");
                return true;
            }
            // The raw argument goes through `normalizeHero` before `setClass`. Whether it is valid
            // is decided there.
            rpg.setClass(player, RpgService.normalizeHero(args[0]));
            return true;
        }
        if (cmd.equals("skill") || cmd.equals("加点")) {
            if (args.length < 1) {
                MessageUtil.send(player, "&e用法：/skill <str|agi|vit|int> [点数]");
                return true;
            }
            // The point count defaults to 1. For example, `/skill str 5` spends 5, while `/skill
            // str x` stops with an error before anything is spent.
            int pts = 1;
            if (args.length >= 2) {
                try { pts = Integer.parseInt(args[1]); } catch (NumberFormatException e) {
                    MessageUtil.send(player, "&c点数必须是数字");
                    return true;
                }
            }
            rpg.spendPoint(player, args[0], pts);
            return true;
        }
        if (cmd.equals("skills")) {
            // `/skills menu` opens the panel, and any other argument lists the skills in chat.
            if (args.length > 0 && args[0].equalsIgnoreCase("menu")) gui.open(player);
            else rpg.showSkills(player);
            return true;
        }

        // Reached for every label not handled above, such as `/rpg`. No arguments, `help` or `帮助`
        // shows the guide.
        if (args.length == 0 || args[0].equalsIgnoreCase("help") || args[0].equals("帮助")) {
            help(player);
            return true;
        }

        // Same actions as the short labels, but each argument sits one index later. The class or
        // attribute is `args[1]` and the count is `args[2]`.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "stats", "stat", "info", "状态" -> rpg.showStats(player);
            case "menu", "gui", "面板" -> gui.open(player);
            case "skills", "技能" -> rpg.showSkills(player);
            case "cast", "ability", "技能释放", "释放" -> rpg.castAbility(player);
            case "mana", "魔力" -> {
                RpgProfile pr = rpg.profile(player);
                // `refreshMaxMana` runs before the line is built, so the maximum shown is the
                // value it leaves. Both numbers are truncated by the int cast, so 12.7 shows as
                // 12.
                rpg.refreshMaxMana(pr);
                MessageUtil.send(player, "&b魔力 &f" + (int) pr.mana + "/" + (int) pr.maxMana);
            }
            case "class", "转职" -> {
                if (args.length < 2) {
                    MessageUtil.send(player, "&e用法：/rpg class <warrior|mage|archer|assassin|paladin|necromancer>");
                    return true;
                }
                rpg.setClass(player, RpgService.normalizeHero(args[1]));
            }
            case "job", "职业" -> {
                if (args.length < 2) {
                    MessageUtil.send(player, "&e生活职业：miner lumber farmer hunter fisher digger builder smith enchanter brewer");
                    return true;
                }
                rpg.setJob(player, RpgService.normalizeJob(args[1]));
            }
            case "skill", "加点" -> {
                if (args.length < 2) {
                    MessageUtil.send(player, "&e用法：/rpg skill <str|agi|vit|int> [点数]");
                    return true;
                }
                int pts = 1;
                if (args.length >= 3) {
                    try { pts = Integer.parseInt(args[2]); } catch (NumberFormatException e) {
                        MessageUtil.send(player, "&c点数必须是数字");
                        return true;
                    }
                }
                rpg.spendPoint(player, args[1], pts);
            }
            case "top", "排行" -> top(player);
            case "admin" -> admin(player, args);
            // Unknown subcommands fall back to the help text instead of an error.
            default -> help(player);
        }
        // Always true, so Bukkit never appends its own usage message.
        return true;
    }

    private void help(Player p) {
        MessageUtil.send(p, "&6===== RPG 指南 =====");
        MessageUtil.send(p, "&e/rpg menu &7技能面板GUI");
        MessageUtil.send(p, "&e/rpg stats &7等级属性 · &e/rpg skills &7十一技能线");
        MessageUtil.send(p, "&e/rpg class &7战士/法师/射手/刺客/圣骑/死灵");
        MessageUtil.send(p, "&e/rpg job &7十大生活职业");
        MessageUtil.send(p, "&e/rpg skill <属性> [n] &7消耗属性点");
        MessageUtil.send(p, "&e/rpg cast &7释放主动技（也可潜行左键）");
        MessageUtil.send(p, "&7挖矿伐木农作钓鱼战斗附魔炼金均可成长。");
    }

    /**
     * Lists up to 10 profiles from `topLevels`, numbered from 1. A profile whose offline name is
     * unknown shows as `?`.
     */
    private void top(Player p) {
        MessageUtil.send(p, "&6===== 等级排行 =====");
        int i = 1;
        for (RpgProfile pr : rpg.topLevels(10)) {
            String name = Bukkit.getOfflinePlayer(pr.id).getName();
            MessageUtil.send(p, "&e#" + (i++) + " &f" + (name == null ? "?" : name)
                    + " &7Lv." + pr.level + " · " + pr.heroLabel());
        }
    }

    /**
     * Argument layout is `/rpg admin <action> <player> [value]`, with `args[0]` always `admin`.
     */
    private void admin(Player p, String[] args) {
        // A server admin or the selmetix.admin permission is enough.
        if (!AdminAccess.isServerAdmin(p) && !p.hasPermission("selmetix.admin")) {
            MessageUtil.send(p, "&c没有权限");
            return;
        }
        if (args.length < 3) {
            MessageUtil.send(p, "&e/rpg admin setlevel <玩家> <等级>");
            MessageUtil.send(p, "&e/rpg admin addxp <玩家> <数量>");
            MessageUtil.send(p, "&e/rpg admin reset <玩家>");
            return;
        }
        // Only an exact, online player name is accepted, so offline profiles cannot be edited
        // here.
        Player t = Bukkit.getPlayerExact(args[2]);
        if (t == null) {
            MessageUtil.send(p, "&c玩家不在线");
            return;
        }
        // The profile is fetched before the action is checked, so even an unknown action resolves
        // it.
        RpgProfile pr = rpg.profile(t);
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "setlevel" -> {
                // A missing value returns silently, with no usage message.
                if (args.length < 4) return;
                int lv;
                try {
                    // Clamped into 1..maxLevel. If maxLevel is 100, `250` becomes 100 and `-3`
                    // becomes 1.
                    lv = Math.max(1, Math.min(rpg.maxLevel(), Integer.parseInt(args[3])));
                } catch (NumberFormatException e) {
                    MessageUtil.send(p, "&c等级必须是数字");
                    return;
                }
                // XP is zeroed so the new level starts empty. `dirty` plus `applyAttributes` is
                // the same pair the reset branch uses after writing fields.
                pr.level = lv;
                pr.xp = 0;
                pr.dirty = true;
                rpg.applyAttributes(t);
                MessageUtil.send(p, "&a已设置 " + t.getName() + " 为 Lv." + lv);
            }
            case "addxp" -> {
                if (args.length < 4) return;
                double xp;
                try {
                    xp = Double.parseDouble(args[3]);
                } catch (NumberFormatException e) {
                    MessageUtil.send(p, "&c数量必须是数字");
                    return;
                }
                // Unlike the other actions, XP goes through `addXp` with a source label rather
                // than a field write. Fractional amounts parse as double.
                rpg.addXp(t, xp, "管理员");
                MessageUtil.send(p, "&a已给予经验");
            }
            case "reset" -> {
                // Reset returns to level 1 with no points, zero attributes, an empty class and
                // job, job level 1, and job XP 0.
                pr.level = 1;
                pr.xp = 0;
                pr.skillPoints = 0;
                pr.intellect = pr.vitality = pr.agility = pr.strength = 0;
                pr.heroClass = "";
                pr.job = "";
                pr.jobLevel = 1;
                pr.jobXp = 0;
                // Iterating every `RpgSkillType` gives each skill an entry at level 1 with 0.0 XP.
                for (RpgSkillType sk : RpgSkillType.values()) {
                    pr.skillLevels.put(sk, 1);
                    pr.skillXp.put(sk, 0.0);
                }
                pr.dirty = true;
                rpg.applyAttributes(t);
                MessageUtil.send(p, "&a已重置 " + t.getName());
            }
            default -> MessageUtil.send(p, "&c未知子命令");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completion branches on the alias, matching the label logic in `onCommand`.
        String cmd = alias.toLowerCase(Locale.ROOT);
        if (cmd.equals("class") || cmd.equals("转职")) {
            if (args.length == 1) return filter(args[0], "warrior", "mage", "archer", "assassin", "paladin", "necromancer");
            return List.of();
        }
        if (cmd.equals("skill") || cmd.equals("加点")) {
            if (args.length == 1) return filter(args[0], "str", "agi", "vit", "int");
            // These counts are only suggestions; any integer is parsed by `onCommand`.
            if (args.length == 2) return filter(args[1], "1", "2", "5");
            return List.of();
        }
        // Only the English subcommand names are offered, though the Chinese aliases also work.
        if (args.length == 1) {
            return filter(args[0], "menu", "stats", "skills", "class", "job", "skill", "cast", "mana", "top", "help", "admin");
        }
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("class")) {
                return filter(args[1], "warrior", "mage", "archer", "assassin", "paladin", "necromancer");
            }
            if (args[0].equalsIgnoreCase("job")) {
                return filter(args[1], "miner", "lumber", "farmer", "hunter", "fisher", "digger", "builder", "smith", "enchanter", "brewer");
            }
            if (args[0].equalsIgnoreCase("skill")) return filter(args[1], "str", "agi", "vit", "int");
            if (args[0].equalsIgnoreCase("admin")) return filter(args[1], "setlevel", "addxp", "reset");
        }
        // An empty list rather than null means Bukkit adds no player-name suggestions, including
        // for the admin target.
        return List.of();
    }

    /**
     * Prefix matching ignores case but keeps each option's spelling and order. A null prefix
     * matches everything, and for example `Ma` gives `mage` from the class list.
     */
    private static List<String> filter(String prefix, String... opts) {
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : opts) if (o.toLowerCase(Locale.ROOT).startsWith(p)) out.add(o);
        return out;
    }
}
