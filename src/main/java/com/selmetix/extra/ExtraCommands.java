/*
 * Routes the plugin's extra player and admin commands to the shop, world, reward and social
 * helpers that the constructor receives, and offers first-argument tab completion for some of
 * them. onCommand switches on the lower-cased registered command name. Each branch checks, in
 * order, a player-only restriction where it applies, then whether its module is active, then admin
 * rights where needed, before it parses arguments and delegates. The boost branch edits and saves
 * the plugin config directly instead of delegating.
 */
package com.selmetix.extra;

import com.selmetix.SelmeTix;
import com.selmetix.rpg.RpgService;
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

/**
 * Holds no mutable state of its own; each call reads the injected helpers and the plugin's current
 * config and module flags.
 */
public final class ExtraCommands implements CommandExecutor, TabCompleter {
    /**
     * Used for module gating, the economy and RPG services, and config reads and writes.
     */
    private final SelmeTix plugin;
    private final ServerShop shop;
    private final WorldExtras worldExtras;
    private final RewardExtras rewards;
    private final AdminSocialExtras social;

    public ExtraCommands(SelmeTix plugin, ServerShop shop, WorldExtras worldExtras,
                         RewardExtras rewards, AdminSocialExtras social) {
        this.plugin = plugin;
        this.shop = shop;
        this.worldExtras = worldExtras;
        this.rewards = rewards;
        this.social = social;
    }

    /**
     * Admin rights come from either the permission node or, for players only, AdminAccess. A
     * non-player sender passes only through hasPermission.
     */
    private boolean admin(CommandSender s) {
        return s.hasPermission("selmetix.admin") || (s instanceof Player p && AdminAccess.isServerAdmin(p));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The switch matches the registered command name, not the typed label. An alias declared
        // on a command therefore lands in that command's case.
        String name = command.getName().toLowerCase(Locale.ROOT);
        switch (name) {
            case "shop", "store", "商店" -> {
                if (!(sender instanceof Player p)) { sender.sendMessage("仅玩家"); return true; }
                if (!plugin.moduleActive("servershop")) return true;
                shop.open(p);
            }
            case "sit", "坐下" -> {
                if (!(sender instanceof Player p)) return true;
                if (!plugin.moduleActive("sit")) return true;
                // Anchors the seat 0.2 blocks below the player. The lay branch uses 0.5, so it
                // sits lower with the same sit call.
                worldExtras.sit(p, p.getLocation().add(0, -0.2, 0));
                MessageUtil.send(p, "&a已坐下，潜行起身。");
            }
            case "lay", "躺下" -> {
                if (!(sender instanceof Player p)) return true;
                if (!plugin.moduleActive("sit")) return true;
                worldExtras.sit(p, p.getLocation().add(0, -0.5, 0));
                MessageUtil.send(p, "&a已躺下（简易），潜行起身。");
            }
            case "playtime", "在线时长" -> {
                if (!(sender instanceof Player p)) return true;
                if (!plugin.moduleActive("playtime")) return true;
                long sec = rewards.getPlaySeconds(p.getUniqueId());
                // Integer division splits the seconds. For example, 3725 seconds gives 3725/3600 =
                // 1 hour, and 3725%3600 = 125, so 125/60 = 2 minutes; leftover seconds are
                // dropped.
                MessageUtil.send(p, "&a在线时长：&e" + (sec / 3600) + " 小时 " + (sec % 3600 / 60) + " 分");
            }
            case "top", "baltop", "排行榜" -> {
                if (!(sender instanceof Player p)) return true;
                if (!plugin.moduleActive("leaderboard")) return true;
                // Without an argument the leaderboard type defaults to "money". Any other text is
                // passed through unchecked for showTop to handle.
                String type = args.length > 0 ? args[0] : "money";
                rewards.showTop(p, type);
            }
            case "mail", "邮箱" -> {
                if (!(sender instanceof Player p)) return true;
                if (!plugin.moduleActive("mail")) return true;
                // Only "send" with at least three arguments mails money. Every other form,
                // including no arguments, claims pending mail instead.
                if (args.length >= 3 && args[0].equalsIgnoreCase("send")) {
                    Player t = Bukkit.getPlayerExact(args[1]);
                    // The recipient must be online here, because getPlayerExact returns null for
                    // offline or inexactly spelled names.
                    if (t == null) { MessageUtil.send(p, "&c玩家不在线（物品邮寄需在线，金钱可离线）。"); return true; }
                    try {
                        double money = Double.parseDouble(args[2]);
                        // Writing the check as !(money > 0) also rejects NaN, which
                        // Double.parseDouble accepts from the text "NaN". The infinity check
                        // rejects values such as "1e400".
                        if (!(money > 0) || Double.isInfinite(money)) {
                            MessageUtil.send(p, "&c用法：/mail send <玩家> <金额>"); return true;
                        }
                        // A missing economy service is reported the same way as too small a
                        // balance, so no mail is created either way.
                        if (plugin.getEconomyService() == null || !plugin.getEconomyService().has(p, money)) {
                            MessageUtil.send(p, "&c余额不足。"); return true;
                        }
                        // The withdrawal happens only after has() succeeds and before the mail is
                        // queued. The mail carries a null first value and the money amount.
                        plugin.getEconomyService().withdraw(p, money);
                        rewards.sendMail(t.getUniqueId(), null, money);
                        MessageUtil.send(p, "&a已邮寄金钱。");
                        MessageUtil.send(t, "&e你收到邮件，/mail 领取。");
                    } catch (NumberFormatException e) {
                        MessageUtil.send(p, "&c用法：/mail send <玩家> <金额>");
                    }
                } else {
                    rewards.claimMail(p);
                }
            }
            case "crate", "抽奖", "lottery" -> {
                if (!(sender instanceof Player p)) return true;
                if (!plugin.moduleActive("crate")) return true;
                rewards.openCrate(p);
            }
            case "vote", "投票" -> {
                if (!(sender instanceof Player p)) return true;
                if (!plugin.moduleActive("vote")) return true;
                rewards.voteReward(p);
            }
            case "hb", "redpacket", "红包" -> {
                if (!(sender instanceof Player p)) return true;
                if (!plugin.moduleActive("redpacket")) return true;
                // Two or more arguments create a packet; fewer arguments grab one.
                if (args.length >= 2) {
                    try {
                        double total = Double.parseDouble(args[0]);
                        // Both parses sit inside the same try, so a bad total or a bad count falls
                        // through to the same usage message.
                        int count = Integer.parseInt(args[1]);
                        if (!(total > 0) || Double.isInfinite(total)) {
                            MessageUtil.send(p, "&c用法：/hb <总额> <个数> 或 /hb 领取");
                            return true;
                        }
                        // The packet count is clamped to 1..50. For example, 0 becomes 1 and 80
                        // becomes 50, while the total is passed through unchanged.
                        rewards.createRedPacket(p, total, Math.max(1, Math.min(50, count)));
                    } catch (Exception e) {
                        MessageUtil.send(p, "&c用法：/hb <总额> <个数> 或 /hb 领取");
                    }
                } else rewards.grabRedPacket(p);
            }
            case "maintenance", "维护" -> {
                if (!plugin.moduleActive("maintenance")) return true;

                // The module check runs before the permission check. With the module off, even an
                // admin gets no reply.
                if (!admin(sender)) { MessageUtil.send(sender, "&c没有权限。"); return true; }
                // No argument means on. A literal "off" means off, and any other word means on.
                // For example, "关" first yields on = true here, then the check two lines below
                // turns it false.
                boolean on = args.length == 0 || !args[0].equalsIgnoreCase("off");
                if (args.length > 0 && (args[0].equalsIgnoreCase("on") || args[0].equals("开"))) on = true;
                if (args.length > 0 && (args[0].equalsIgnoreCase("off") || args[0].equals("关"))) on = false;
                social.setMaintenance(on);
            }
            case "job", "jobs", "职业" -> {
                if (!(sender instanceof Player p)) return true;
                // When the RPG module is active and its service exists, that path handles the
                // command completely. The simpler jobs module is then never consulted.
                if (plugin.moduleActive("rpg") && plugin.getRpgService() != null) {
                    if (args.length < 1) { MessageUtil.send(p, "&e生活职业：miner/lumber/farmer/hunter/fisher · 也可用 &a/rpg job"); plugin.getRpgService().showStats(p); return true; }
                    plugin.getRpgService().setJob(p, RpgService.normalizeJob(args[0]));
                    return true;
                }
                if (!plugin.moduleActive("jobs")) return true;
                // jobOf is called twice, once for the null test and once for the display value.
                if (args.length < 1) { MessageUtil.send(p, "&e职业：miner/farmer/hunter/builder · 当前：" + (social.jobOf(p.getUniqueId()) == null ? "无" : social.jobOf(p.getUniqueId()))); return true; }
                social.setJob(p, args[0]);
            }
            case "clan", "公会", "guild" -> {
                if (!(sender instanceof Player p)) return true;
                if (!plugin.moduleActive("clan")) return true;
                if (args.length < 1) { MessageUtil.send(p, "&e用法：/clan <名称> · 当前：" + (social.clanOf(p.getUniqueId()) == null ? "无" : social.clanOf(p.getUniqueId()))); return true; }
                social.setClan(p, args[0]);
            }
            case "marry", "结婚" -> {
                if (!(sender instanceof Player p)) return true;
                if (!plugin.moduleActive("marriage")) return true;
                if (args.length < 1) { MessageUtil.send(p, "&c用法：/marry <玩家> 或 /marry divorce"); return true; }
                // The divorce keyword is checked before any player lookup, so "divorce" is never
                // treated as a player name.
                if (args[0].equalsIgnoreCase("divorce") || args[0].equals("离婚")) { social.divorce(p); return true; }
                Player t = Bukkit.getPlayerExact(args[0]);
                if (t == null) { MessageUtil.send(p, "&c玩家不在线。"); return true; }
                social.marry(p, t);
            }
            case "pet", "宠物" -> {
                if (!(sender instanceof Player p)) return true;
                if (!plugin.moduleActive("pet")) return true;
                // Only "remove" or "收回" recalls the pet. Any other argument, or none, spawns one.
                if (args.length > 0 && (args[0].equalsIgnoreCase("remove") || args[0].equals("收回"))) {
                    social.removePet(p);
                    MessageUtil.send(p, "&e宠物已收回。");
                    return true;
                }
                social.spawnPet(p);
            }
            case "title", "称号" -> {
                if (!(sender instanceof Player p)) return true;
                if (!plugin.moduleActive("title")) return true;
                if (args.length < 1) { MessageUtil.send(p, "&c用法：/title <称号>"); return true; }
                // Every argument is joined with single spaces, so titles may contain spaces.
                social.setTitle(p, String.join(" ", args));
            }
            case "bounty", "悬赏" -> {
                if (!(sender instanceof Player p)) return true;
                if (!plugin.moduleActive("bounty")) return true;
                if (args.length < 2) { MessageUtil.send(p, "&c用法：/bounty <玩家> <金额>"); return true; }
                Player t = Bukkit.getPlayerExact(args[0]);
                if (t == null) { MessageUtil.send(p, "&c玩家不在线。"); return true; }
                try {
                    double amount = Double.parseDouble(args[1]);
                    if (!(amount > 0) || Double.isInfinite(amount)) { MessageUtil.send(p, "&c金额无效。"); return true; }
                    // The target must be online. The sender is passed along with the amount, and
                    // no balance check is made in this method.
                    social.addBounty(t, amount, p);
                } catch (NumberFormatException e) { MessageUtil.send(p, "&c金额无效。"); }
            }
            case "boost", "双倍" -> {
                if (!plugin.moduleActive("eventboost")) return true;
                if (!admin(sender)) { MessageUtil.send(sender, "&c没有权限。"); return true; }
                // No argument turns on both flags, as does "全开". "xp" and "drop" each start with
                // only their own flag true.
                boolean xp = args.length == 0 || args[0].equalsIgnoreCase("xp") || args[0].equals("全开");
                boolean drop = args.length == 0 || args[0].equalsIgnoreCase("drop") || args[0].equals("全开");
                // "off" clears both double flags but leaves modules.eventboost.enabled as it was.
                if (args.length > 0 && args[0].equalsIgnoreCase("off")) {
                    plugin.getConfig().set("modules.eventboost.double-xp", false);
                    plugin.getConfig().set("modules.eventboost.double-drop", false);
                    Bukkit.broadcastMessage(MessageUtil.color("&e[活动] 双倍活动已关闭。"));
                } else {
                    plugin.getConfig().set("modules.eventboost.enabled", true);
                    // When args is empty, xp is already true, so the || short-circuits before
                    // args[0] is read. "all" is only checked here, so it sets both flags.
                    plugin.getConfig().set("modules.eventboost.double-xp", xp || args[0].equalsIgnoreCase("all"));
                    plugin.getConfig().set("modules.eventboost.double-drop", drop || args[0].equalsIgnoreCase("all") || args[0].equals("全开"));
                    // These overrides make "xp" and "drop" exclusive, so each leaves the other
                    // flag false even if it was on before.
                    if (args.length > 0 && args[0].equalsIgnoreCase("xp")) { plugin.getConfig().set("modules.eventboost.double-xp", true); plugin.getConfig().set("modules.eventboost.double-drop", false); }
                    if (args.length > 0 && args[0].equalsIgnoreCase("drop")) { plugin.getConfig().set("modules.eventboost.double-xp", false); plugin.getConfig().set("modules.eventboost.double-drop", true); }
                    Bukkit.broadcastMessage(MessageUtil.color("&a[活动] 双倍活动已开启！"));
                }
                // Every boost path that passes the permission check persists the config, whether
                // it was switched on or off.
                plugin.saveConfig();
            }
            // Unknown command names get the list of available extras.
            default -> MessageUtil.send(sender, "&e扩展：shop/sit/top/mail/crate/hb/job/clan/marry/pet/title/bounty");
        }
        // Returning true on every path keeps Bukkit from printing the plugin.yml usage text.
        // Errors are reported through the messages above instead.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        // Suggestions are only offered for the first argument; deeper arguments get an empty list.
        if (args.length == 1) {
            List<String> out = new ArrayList<>();
            // The typed prefix is lower-cased, so matching ignores case for Latin letters.
            // Suggestions keep their listed spelling.
            String p = args[0].toLowerCase(Locale.ROOT);
            if (name.equals("top")) {
                for (String s : List.of("money","playtime","金币","时长")) if (s.startsWith(p)) out.add(s);
            } else if (name.equals("job") || name.equals("jobs")) {
                for (String s : List.of("miner","farmer","hunter","builder")) if (s.startsWith(p)) out.add(s);
            } else if (name.equals("maintenance")) {
                for (String s : List.of("on","off","开","关")) if (s.startsWith(p)) out.add(s);
            } else if (name.equals("boost")) {
                for (String s : List.of("all","xp","drop","off","全开")) if (s.startsWith(p)) out.add(s);
            } else if (List.of("marry","bounty","mail","pet").contains(name) || name.equals("结婚") || name.equals("悬赏")) {
                if (name.equals("mail") && "send".startsWith(p)) out.add("send");
                if ((name.equals("marry") || name.equals("结婚")) && "divorce".startsWith(p)) out.add("divorce");
                if ((name.equals("pet") || name.equals("宠物")) && "remove".startsWith(p)) out.add("remove");
                // Online player names are matched by case-insensitive prefix but inserted with
                // their real casing. They are added after the keyword suggestion, so the keyword
                // appears first.
                for (Player o : Bukkit.getOnlinePlayers()) if (o.getName().toLowerCase(Locale.ROOT).startsWith(p)) out.add(o.getName());
            }
            return out;
        }
        return List.of();
    }
}
