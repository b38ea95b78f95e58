/*
 * Handles the player-facing skyblock island command and its tab completion, passing each
 * subcommand to a private handler that checks the caller's island role, then calls IslandManager
 * and reports back in chat. Most handlers look up the caller's island with getIslandOf, which also
 * returns the island for non-owner members, so owner-only actions add an isOwner check. Changes to
 * membership, trust or home are followed by islands.save(). Delete and reset share a two-step
 * confirmation kept per player in the two timestamp maps. Teleports always resolve the island home
 * against the world returned by ensureWorld.
 */
package com.selmetix.skyblock;

import com.selmetix.SelmeTix;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /is 指令 */
public final class IslandCommand implements CommandExecutor, TabCompleter {

    private final SelmeTix plugin;
    private final IslandManager islands;

    /**
     * Maps a player UUID to the millisecond time of their last delete prompt; an entry stays until
     * a confirmed delete removes it or a new prompt overwrites it.
     */
    private final Map<UUID, Long> deleteConfirm = new ConcurrentHashMap<>();
    /**
     * Same two-step scheme as deleteConfirm, kept apart so a pending delete prompt cannot confirm
     * a reset or the other way round.
     */
    private final Map<UUID, Long> resetConfirm = new ConcurrentHashMap<>();

    public IslandCommand(SelmeTix plugin, IslandManager islands) {
        this.plugin = plugin;
        this.islands = islands;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are refused because every handler needs a Player for island
        // lookup and teleporting.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("仅玩家可用");
            return true;
        }
        // With the feature off the command returns silently, and returning true stops Bukkit
        // printing a usage line.
        if (!islands.enabled()) {
            return true;
        }
        // An empty argument list and any unknown word both fall through to help; matching ignores
        // case through the root locale, so "CREATE" works while the Chinese aliases match as
        // typed.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "create", "领取", "新建" -> {
                String err = islands.createIsland(player);
                // Only a non-blank error is shown; a blank non-null string sends nothing at all,
                // and only null counts as success.
                if (err != null && !err.isBlank()) {
                    MessageUtil.send(player, "&c" + err);
                } else if (err == null) {
                    MessageUtil.send(player, "&a空岛已创建！使用 &f/is home &a回家，&f/is invite &a邀请队友。");
                }
            }
            case "home", "go", "回家" -> goHome(player);
            case "sethome", "设置家" -> {
                Island is = islands.getIslandOf(player.getUniqueId());
                if (is == null) {
                    MessageUtil.send(player, "&c你没有空岛。");
                    return true;
                }
                if (!is.canBuild(player)) {
                    MessageUtil.send(player, "&c你无权设置。");
                    return true;
                }
                // The player must stand inside their own island, compared by island id, so a home
                // cannot be set on someone else's island or in open space.
                Island at = islands.getIslandAt(player.getLocation());
                if (at == null || !at.getId().equals(is.getId())) {
                    MessageUtil.send(player, "&c请站在自己的空岛上设置。");
                    return true;
                }
                is.setHome(player.getLocation());
                islands.save();
                MessageUtil.send(player, "&a已设置空岛回家点。");
            }
            case "invite", "邀请" -> invite(player, args);
            case "accept", "接受" -> accept(player);
            case "deny", "拒绝" -> {
                if (islands.takeInvite(player.getUniqueId()) == null) {
                    MessageUtil.send(player, "&c没有待处理邀请。");
                } else {
                    MessageUtil.send(player, "&7已拒绝邀请。");
                }
            }
            case "kick", "踢出" -> kick(player, args);
            case "leave", "离开" -> leave(player);
            case "trust", "信任" -> trust(player, args, true);
            case "untrust", "取消信任" -> trust(player, args, false);
            case "info", "信息" -> info(player);
            case "level", "等级" -> level(player);
            case "top", "排行" -> top(player);
            case "visit", "拜访" -> visit(player, args);
            case "delete", "删除" -> delete(player, args);
            case "reset", "重置" -> reset(player, args);
            case "admin" -> admin(player, args);
            default -> help(player);
        }
        return true;
    }

    private void help(Player player) {
        MessageUtil.send(player, "&6=== 空岛 /is ===");
        MessageUtil.send(player, "&e/is create &7领取空岛");
        MessageUtil.send(player, "&e/is home &7回到空岛");
        MessageUtil.send(player, "&e/is sethome &7设置岛上回家点");
        MessageUtil.send(player, "&e/is invite/accept/kick/leave &7队友");
        MessageUtil.send(player, "&e/is trust/untrust &7建造信任");
        MessageUtil.send(player, "&e/is info|level|top|visit &7信息与排行");
        MessageUtil.send(player, "&e/is reset|delete &7重置/删除（需确认）");
    }

    /**
     * Teleports the caller to their island home, resolved in the world from ensureWorld; a null
     * home aborts with an error instead of teleporting.
     */
    private void goHome(Player player) {
        Island is = islands.getIslandOf(player.getUniqueId());
        if (is == null) {
            MessageUtil.send(player, "&c你还没有空岛，使用 &f/is create &c领取。");
            return;
        }
        World world = islands.ensureWorld();
        Location home = is.home(world);
        if (home == null) {
            MessageUtil.send(player, "&c回家点无效。");
            return;
        }
        player.teleport(home);
        MessageUtil.send(player, "&a已传送到空岛。");
    }

    private void invite(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(player, "&c用法：/is invite <玩家>");
            return;
        }
        Island is = islands.getIslandOf(player.getUniqueId());
        if (is == null || !is.isOwner(player.getUniqueId())) {
            MessageUtil.send(player, "&c只有岛主可邀请。");
            return;
        }
        // The limit is inclusive of the owner: with maxMembers 4 and teamSize 4 the invite is
        // refused.
        if (is.teamSize() >= islands.maxMembers()) {
            MessageUtil.send(player, "&c队伍已满（最多 " + islands.maxMembers() + " 人）。");
            return;
        }
        // getPlayerExact needs the full online name, so partial names find no one.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            MessageUtil.send(player, "&c玩家不在线。");
            return;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            MessageUtil.send(player, "&c不能邀请自己。");
            return;
        }
        // A player who owns or belongs to any island cannot be invited, so a player is never bound
        // to two islands.
        if (islands.getIslandOf(target.getUniqueId()) != null) {
            MessageUtil.send(player, "&c对方已有空岛/已在其它岛上。");
            return;
        }
        islands.invite(player.getUniqueId(), target.getUniqueId());
        MessageUtil.send(player, "&a已邀请 &f" + target.getName());
        MessageUtil.send(target, "&a" + player.getName() + " &7邀请你加入空岛，输入 &f/is accept &7接受。");
    }

    private void accept(Player player) {
        // The invite is taken before any other check, so each later failure path runs after that
        // call; the returned UUID is treated as the inviting owner.
        UUID ownerUuid = islands.takeInvite(player.getUniqueId());
        if (ownerUuid == null) {
            MessageUtil.send(player, "&c没有待处理邀请。");
            return;
        }
        if (islands.getIslandOf(player.getUniqueId()) != null) {
            MessageUtil.send(player, "&c你已有空岛。");
            return;
        }
        Island is = islands.getIslandOf(ownerUuid);
        if (is == null) {
            MessageUtil.send(player, "&c对方空岛已不存在。");
            return;
        }
        // Team size is checked again because other invites may have been accepted since this one
        // was sent.
        if (is.teamSize() >= islands.maxMembers()) {
            MessageUtil.send(player, "&c对方队伍已满。");
            return;
        }
        is.addMember(player.getUniqueId());
        // Binding the player to the island id is what makes later getIslandOf calls return this
        // island for them.
        islands.bindPlayer(player.getUniqueId(), is.getId());
        islands.save();
        MessageUtil.send(player, "&a已加入 &f" + is.ownerName() + " &a的空岛。");
        Player owner = Bukkit.getPlayer(ownerUuid);
        if (owner != null) {
            MessageUtil.send(owner, "&a" + player.getName() + " &7已加入你的空岛。");
        }
        World world = islands.ensureWorld();
        Location home = is.home(world);
        if (home != null) {
            player.teleport(home);
        }
    }

    private void kick(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(player, "&c用法：/is kick <玩家>");
            return;
        }
        Island is = islands.getIslandOf(player.getUniqueId());
        if (is == null || !is.isOwner(player.getUniqueId())) {
            MessageUtil.send(player, "&c只有岛主可踢人。");
            return;
        }
        // Resolved as an offline player so owners can kick members who are not online; the
        // membership test decides whether the name is valid.
        OfflinePlayer t = Bukkit.getOfflinePlayer(args[1]);
        // Rejects the owner's own name here; without it the owner could be removed from their own
        // island.
        if (t.getUniqueId().equals(player.getUniqueId())) {
            MessageUtil.send(player, "&c不能踢自己。");
            return;
        }
        if (!is.getMembers().contains(t.getUniqueId())) {
            MessageUtil.send(player, "&c该玩家不在队伍中。");
            return;
        }
        is.removeMember(t.getUniqueId());
        islands.unbindPlayer(t.getUniqueId());
        islands.save();
        // Falls back to the typed name when the server has no stored name for that UUID.
        MessageUtil.send(player, "&a已踢出 &f" + (t.getName() == null ? args[1] : t.getName()));
        if (t.isOnline() && t.getPlayer() != null) {
            MessageUtil.send(t.getPlayer(), "&c你已被移出空岛。");
        }
    }

    private void leave(Player player) {
        Island is = islands.getIslandOf(player.getUniqueId());
        if (is == null) {
            MessageUtil.send(player, "&c你没有空岛。");
            return;
        }
        // Owners cannot leave, since removing them would leave the island bound to no owner.
        if (is.isOwner(player.getUniqueId())) {
            MessageUtil.send(player, "&c岛主请使用 /is delete 删除空岛，或转让后再离开。");
            return;
        }
        is.removeMember(player.getUniqueId());
        islands.unbindPlayer(player.getUniqueId());
        islands.save();
        MessageUtil.send(player, "&a已离开空岛。");
    }

    /**
     * One handler serves both trust and untrust; add picks the branch and the usage text, and the
     * save runs after either.
     */
    private void trust(Player player, String[] args, boolean add) {
        if (args.length < 2) {
            MessageUtil.send(player, "&c用法：/is " + (add ? "trust" : "untrust") + " <玩家>");
            return;
        }
        Island is = islands.getIslandOf(player.getUniqueId());
        if (is == null || !is.isOwner(player.getUniqueId())) {
            MessageUtil.send(player, "&c只有岛主可管理信任。");
            return;
        }
        // Any name is accepted and turned into a UUID without checking that the player has ever
        // joined.
        OfflinePlayer t = Bukkit.getOfflinePlayer(args[1]);
        if (add) {
            is.addTrust(t.getUniqueId());
            MessageUtil.send(player, "&a已信任 &f" + (t.getName() == null ? args[1] : t.getName()));
        } else {
            is.removeTrust(t.getUniqueId());
            MessageUtil.send(player, "&a已取消信任 &f" + (t.getName() == null ? args[1] : t.getName()));
        }
        islands.save();
    }

    private void info(Player player) {
        // Prefers the island the player is standing on, so visitors see its details, and falls
        // back to the player's own island.
        Island is = islands.getIslandAt(player.getLocation());
        if (is == null) {
            is = islands.getIslandOf(player.getUniqueId());
        }
        if (is == null) {
            MessageUtil.send(player, "&7此处没有空岛。使用 /is create 领取。");
            return;
        }
        MessageUtil.send(player, "&6空岛信息 &7| 岛主 &f" + is.ownerName()
                + " &7等级 &f" + is.getLevel()
                + " &7成员 &f" + is.teamSize() + "/" + islands.maxMembers()
                + " &7格子 &f" + is.getGridX() + "," + is.getGridZ());
    }

    /**
     * Level calculation is wrapped in an async task that queues a main-thread task, so calcLevel
     * itself runs on the server thread a tick later and the result is sent from there.
     */
    private void level(Player player) {
        if (!islands.levelEnabled()) {
            return;
        }
        Island is = islands.getIslandOf(player.getUniqueId());
        if (is == null) {
            MessageUtil.send(player, "&c你没有空岛。");
            return;
        }
        MessageUtil.send(player, "&7正在计算岛等级…");
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                long lv = islands.calcLevel(is);
                MessageUtil.send(player, "&a当前岛等级：&f" + lv);
            });
        });
    }

    private void top(Player player) {
        if (!islands.levelEnabled()) {
            return;
        }
        // Shows up to ten islands with their stored levels; nothing is recalculated here, which is
        // why the empty list points players to /is level.
        List<Island> top = islands.topIslands(10);
        MessageUtil.send(player, "&6=== 空岛等级排行 ===");
        // Ranks are counted from 1 in the order topIslands returns.
        int i = 1;
        for (Island is : top) {
            MessageUtil.send(player, "&e#" + (i++) + " &f" + is.ownerName() + " &7- &a" + is.getLevel());
        }
        if (top.isEmpty()) {
            MessageUtil.send(player, "&7暂无数据，先 /is level 计算。");
        }
    }

    private void visit(Player player, String[] args) {
        if (!islands.visitEnabled()) {
            return;
        }
        if (args.length < 2) {
            MessageUtil.send(player, "&c用法：/is visit <玩家>");
            return;
        }
        // Looks up by offline name, so islands of offline owners and of any member can be visited
        // through that player's name.
        OfflinePlayer t = Bukkit.getOfflinePlayer(args[1]);
        Island is = islands.getIslandOf(t.getUniqueId());
        if (is == null) {
            MessageUtil.send(player, "&c对方没有空岛。");
            return;
        }
        World world = islands.ensureWorld();
        Location home = is.home(world);
        if (home == null) {
            MessageUtil.send(player, "&c目标岛无效。");
            return;
        }
        player.teleport(home);
        MessageUtil.send(player, "&a已拜访 &f" + is.ownerName() + " &a的空岛。");
    }

    private void delete(Player player, String[] args) {
        Island is = islands.getIslandOf(player.getUniqueId());
        if (is == null || !is.isOwner(player.getUniqueId())) {
            MessageUtil.send(player, "&c只有岛主可删除。");
            return;
        }
        // Two-step confirmation: a call at 0 ms stores 0; "/is delete confirm" at 10000 ms passes
        // since 10000 ≤ 15000, while at 16000 ms it only stores a new time and prompts again.
        long now = System.currentTimeMillis();
        Long last = deleteConfirm.get(player.getUniqueId());
        // Any call that is not a timely confirm restarts the window, so typing "confirm" first
        // only arms the prompt.
        if (last == null || now - last > 15000 || args.length < 2 || !args[1].equalsIgnoreCase("confirm")) {
            deleteConfirm.put(player.getUniqueId(), now);
            MessageUtil.send(player, "&c确认删除空岛？15秒内输入 &f/is delete confirm");
            return;
        }
        // The entry is removed before deleting so a repeated confirm cannot trigger a second
        // delete.
        deleteConfirm.remove(player.getUniqueId());
        islands.deleteIsland(is, true);
        MessageUtil.send(player, "&a空岛已删除。");
    }

    private void reset(Player player, String[] args) {
        Island is = islands.getIslandOf(player.getUniqueId());
        if (is == null || !is.isOwner(player.getUniqueId())) {
            MessageUtil.send(player, "&c只有岛主可重置。");
            return;
        }
        long now = System.currentTimeMillis();
        Long last = resetConfirm.get(player.getUniqueId());
        // Same 15000 ms window and re-arming rules as delete, tracked in its own map.
        if (last == null || now - last > 15000 || args.length < 2 || !args[1].equalsIgnoreCase("confirm")) {
            resetConfirm.put(player.getUniqueId(), now);
            MessageUtil.send(player, "&c确认重置空岛（清空建筑）？15秒内输入 &f/is reset confirm");
            return;
        }
        resetConfirm.remove(player.getUniqueId());
        // The manager signals success with null; any non-null error string, even a blank one, is
        // shown in red.
        String err = islands.resetIsland(player);
        if (err != null) {
            MessageUtil.send(player, "&c" + err);
        } else {
            MessageUtil.send(player, "&a空岛已重置。");
        }
    }

    /**
     * Admin actions need server-admin access and take the form /is admin <tp|delete> <player>,
     * with no confirmation step for delete.
     */
    private void admin(Player player, String[] args) {
        if (!AdminAccess.isServerAdmin(player)) {
            MessageUtil.send(player, "&c需要管理员权限。");
            return;
        }
        if (args.length < 2) {
            MessageUtil.send(player, "&c/is admin <tp|delete> <玩家>");
            return;
        }
        // The operation is read before the name check, so an unknown operation is only reported
        // once a player with an island is found.
        String op = args[1].toLowerCase(Locale.ROOT);
        if (args.length < 3) {
            MessageUtil.send(player, "&c缺少玩家名。");
            return;
        }
        OfflinePlayer t = Bukkit.getOfflinePlayer(args[2]);
        Island is = islands.getIslandOf(t.getUniqueId());
        if (is == null) {
            MessageUtil.send(player, "&c该玩家没有空岛。");
            return;
        }
        if (op.equals("tp")) {
            World world = islands.ensureWorld();
            Location home = is.home(world);
            if (home != null) {
                player.teleport(home);
            }
            // The success message is sent even when the home is null and no teleport happened.
            MessageUtil.send(player, "&a已传送到 &f" + is.ownerName() + " &a的岛。");
        } else if (op.equals("delete")) {
            islands.deleteIsland(is, true);
            MessageUtil.send(player, "&a已删除该空岛。");
        } else {
            MessageUtil.send(player, "&c未知子命令。");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completes only English subcommand names; for "in" it returns invite and info, in list
        // order.
        if (args.length == 1) {
            return filter(args[0], Arrays.asList("create", "home", "sethome", "invite", "accept", "deny",
                    "kick", "leave", "trust", "untrust", "info", "level", "top", "visit", "delete", "reset", "help", "admin"));
        }
        // Second-argument player names come from online players only, even for subcommands that
        // accept offline names.
        if (args.length == 2 && List.of("invite", "kick", "trust", "untrust", "visit").contains(args[0].toLowerCase(Locale.ROOT))) {
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                names.add(p.getName());
            }
            return filter(args[1], names);
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("reset"))) {
            return filter(args[1], List.of("confirm"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("admin")) {
            return filter(args[1], List.of("tp", "delete"));
        }
        // Deeper arguments, such as the player name after admin tp, get no suggestions.
        return List.of();
    }

    /**
     * Keeps options whose lowercased form starts with the lowercased prefix, keeping their
     * original case and order; a null prefix acts as empty and keeps every option.
     */
    private static List<String> filter(String prefix, List<String> options) {
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : options) {
            if (o.toLowerCase(Locale.ROOT).startsWith(p)) {
                out.add(o);
            }
        }
        return out;
    }
}
