/*
 * Handles a family of utility commands (entity clearing, container locks, heal, feed, repair,
 * trash, workbench, ender chest, god mode, vanish, inventory viewing, nearby players, time and
 * weather) in one executor that switches on the lower-cased command name. Each branch is gated on
 * its module via plugin.moduleActive, and the more powerful ones also check permissions. God mode
 * and vanish are kept as UUID sets that the event handlers read: damage is cancelled for god
 * players, and hiding is reapplied when anyone joins. On quit, god and invsee entries are dropped
 * but vanish entries are kept. Tab completion resolves the command name the same way.
 */
package com.selmetix.utility;

import com.selmetix.SelmeTix;
import com.selmetix.compat.VersionApi;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public final class UtilityFeatures implements CommandExecutor, TabCompleter, Listener {
    private final SelmeTix plugin;
    private final ClearLagService clearLag;
    private final ChestLockManager chestLock;
    private final ScoreboardService scoreboard;
    /**
     * Players whose damage onDamage cancels; /god toggles membership and onQuit clears it, so god
     * mode does not survive a relog.
     */
    private final Set<UUID> god = ConcurrentHashMap.newKeySet();
    /**
     * Vanished player UUIDs; onQuit does not clear this set, so a vanished player who rejoins is
     * hidden again by onJoin.
     */
    private final Set<UUID> vanish = ConcurrentHashMap.newKeySet();
    /**
     * Maps viewer UUID to target UUID; /invsee writes it, and it is removed whenever the viewer
     * closes any inventory or quits.
     */
    private final Map<UUID, UUID> invseeView = new ConcurrentHashMap<>();

    public UtilityFeatures(SelmeTix plugin, ClearLagService clearLag, ChestLockManager chestLock,
                           ScoreboardService scoreboard) {
        this.plugin = plugin;
        this.clearLag = clearLag;
        this.chestLock = chestLock;
        this.scoreboard = scoreboard;
    }

    /**
     * A disabled module makes its command return true with no message, so the sender sees nothing
     * happen.
     */
    private boolean on(String mod) { return plugin.moduleActive(mod); }

    /**
     * Console and other non-player senders can pass only through the selmetix.admin permission,
     * since AdminAccess.isServerAdmin is consulted for players alone.
     */
    private boolean admin(CommandSender s) {
        return s.hasPermission("selmetix.admin")
            || (s instanceof Player p && AdminAccess.isServerAdmin(p));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // resolve prefers the registered command name over the typed label, so a case label such
        // as "lagg" matches only when a command is registered under that name.
        String name = resolve(command, label);
        switch (name) {
            case "clearlag", "lagg", "cl", "清理" -> {
                if (!on("clearlag")) return true;
                if (!admin(sender)) { MessageUtil.send(sender, "&c没有权限。"); return true; }
                // Only "all" (any case) passes true; no argument or any other word, including
                // "items", passes false.
                boolean monsters = args.length > 0 && args[0].equalsIgnoreCase("all");
                int n = clearLag.clearNow(monsters);
                MessageUtil.send(sender, "&a已清理 &e" + n + " &a个实体。");
                // The server-wide broadcast follows the sender's own count message, and both
                // report the same n returned by clearNow.
                Bukkit.broadcastMessage(MessageUtil.color("&a[清理] &f管理员清理了 &e" + n + " &f个实体。"));
            }
            case "lock", "上锁" -> {
                if (!(sender instanceof Player player)) { sender.sendMessage("仅玩家"); return true; }
                if (!on("chestlock")) return true;
                // getTargetBlockExact returns null when no block lies within 5 blocks; whether the
                // block is a container is left to ChestLockManager, which returns an error text or
                // null on success.
                Block b = player.getTargetBlockExact(5);
                if (b == null) { MessageUtil.send(player, "&c请看着容器。"); return true; }
                String err = chestLock.lock(player, b);
                if (err != null) { MessageUtil.send(player, "&c" + err); return true; }
                MessageUtil.send(player, "&a已上锁。");
            }
            case "unlock", "解锁" -> {
                if (!(sender instanceof Player player)) { sender.sendMessage("仅玩家"); return true; }
                if (!on("chestlock")) return true;
                Block b = player.getTargetBlockExact(5);
                if (b == null) { MessageUtil.send(player, "&c请看着容器。"); return true; }
                String err = chestLock.unlock(player, b);
                if (err != null) { MessageUtil.send(player, "&c" + err); return true; }
                MessageUtil.send(player, "&a已解锁。");
            }
            case "heal" -> {
                if (!(sender instanceof Player player)) { sender.sendMessage("仅玩家"); return true; }
                if (!on("heal")) return true;
                // The maximum comes from VersionApi rather than a fixed 20, so raised or lowered
                // max-health attributes are respected; fire ticks are zeroed so burning cannot
                // hurt the player straight after the heal.
                player.setHealth(VersionApi.maxHealth(player));
                player.setFireTicks(0);
                MessageUtil.send(player, "&a已回满血。");
            }
            case "feed", "eat" -> {
                if (!(sender instanceof Player player)) { sender.sendMessage("仅玩家"); return true; }
                if (!on("feed")) return true;
                // 20 is the full hunger bar; saturation is set to the same value.
                player.setFoodLevel(20);
                player.setSaturation(20);
                MessageUtil.send(player, "&a已回满饥饿。");
            }
            case "repair", "fix" -> {
                if (!(sender instanceof Player player)) { sender.sendMessage("仅玩家"); return true; }
                if (!on("repair")) return true;
                ItemStack hand = player.getInventory().getItemInMainHand();
                if (hand.getType().isAir()) { MessageUtil.send(player, "&c手里没有物品。"); return true; }
                ItemMeta meta = hand.getItemMeta();
                // Only items whose meta implements Damageable can be repaired; the edited meta
                // must be written back with setItemMeta for the item to change.
                if (meta instanceof Damageable dmg) {
                    dmg.setDamage(0);
                    hand.setItemMeta(meta);
                    MessageUtil.send(player, "&a已修理手中物品。");
                } else {
                    MessageUtil.send(player, "&c此物品无法修理。"); return true;
                }
            }
            case "trash", "disposal", "垃圾箱" -> {
                if (!(sender instanceof Player player)) { sender.sendMessage("仅玩家"); return true; }
                if (!on("trash")) return true;
                // Three rows of 27 slots; the title must contain 垃圾箱 because onInvClose finds the
                // trash menu by that text and clears it, destroying whatever was put in.
                Inventory inv = Bukkit.createInventory(player, 27,
                    MessageUtil.color("&8垃圾箱（关闭即销毁）"));
                player.openInventory(inv);
            }
            case "workbench", "wb", "craft" -> {
                if (!(sender instanceof Player player)) { sender.sendMessage("仅玩家"); return true; }
                if (!on("workbench")) return true;
                // Passing true opens the crafting grid even though no crafting table stands at the
                // player's location.
                player.openWorkbench(player.getLocation(), true);
            }
            case "enderchest", "ec", "末影箱" -> {
                if (!(sender instanceof Player player)) { sender.sendMessage("仅玩家"); return true; }
                if (!on("enderchest")) return true;
                player.openInventory(player.getEnderChest());
            }
            case "god" -> {
                if (!(sender instanceof Player player)) { sender.sendMessage("仅玩家"); return true; }
                if (!on("god")) return true;
                // Players need admin status or selmetix.god; a second /god turns the mode off
                // again.
                if (!admin(player) && !player.hasPermission("selmetix.god")) { MessageUtil.send(player, "&c没有权限。"); return true; }
                if (god.contains(player.getUniqueId())) { god.remove(player.getUniqueId()); MessageUtil.send(player, "&e已关闭无敌。"); }
                else { god.add(player.getUniqueId()); MessageUtil.send(player, "&a已开启无敌。"); }
            }
            case "vanish", "v", "隐身" -> {
                if (!(sender instanceof Player player)) { sender.sendMessage("仅玩家"); return true; }
                if (!on("vanish")) return true;
                if (!admin(player) && !player.hasPermission("selmetix.vanish")) { MessageUtil.send(player, "&c没有权限。"); return true; }
                toggleVanish(player);
            }
            case "invsee" -> {
                if (!(sender instanceof Player player)) { sender.sendMessage("仅玩家"); return true; }
                if (!on("invsee")) return true;
                if (!admin(player) && !player.hasPermission("selmetix.invsee")) { MessageUtil.send(player, "&c没有权限。"); return true; }
                if (args.length < 1) { MessageUtil.send(player, "&c用法：/invsee <玩家>"); return true; }
                // Needs the full online name, not a prefix; tab completion supplies prefix
                // matching.
                Player t = Bukkit.getPlayerExact(args[0]);
                if (t == null) { MessageUtil.send(player, "&c玩家不在线。"); return true; }
                // Opens the target's own inventory object, so items the viewer moves change the
                // target's inventory directly.
                player.openInventory(t.getInventory());
                invseeView.put(player.getUniqueId(), t.getUniqueId());
            }
            case "endersee", "ecsee" -> {
                if (!(sender instanceof Player player)) { sender.sendMessage("仅玩家"); return true; }
                if (!on("invsee")) return true;
                if (!admin(player) && !player.hasPermission("selmetix.invsee")) { MessageUtil.send(player, "&c没有权限。"); return true; }
                if (args.length < 1) { MessageUtil.send(player, "&c用法：/endersee <玩家>"); return true; }
                Player t = Bukkit.getPlayerExact(args[0]);
                if (t == null) { MessageUtil.send(player, "&c玩家不在线。"); return true; }
                // Unlike /invsee, no invseeView entry is recorded here.
                player.openInventory(t.getEnderChest());
            }
            case "near" -> {
                if (!(sender instanceof Player player)) { sender.sendMessage("仅玩家"); return true; }
                if (!on("near")) return true;
                // Radius in blocks comes from config, defaulting to 100.
                double radius = plugin.getConfig().getDouble("modules.near.radius", 100);
                List<String> found = new ArrayList<>();
                // Only the sender's world is scanned, which also keeps Location.distance from
                // being called across worlds, where it throws.
                for (Player o : player.getWorld().getPlayers()) {
                    if (o.equals(player)) continue;
                    // Players hidden from the sender, such as vanished ones, are skipped so /near
                    // cannot reveal them.
                    if (!player.canSee(o)) continue;
                    double d = o.getLocation().distance(player.getLocation());
                    // The distance is truncated, not rounded: a player 37.9 blocks away is listed
                    // as "Name(37m)".
                    if (d <= radius) found.add(o.getName() + "(" + (int)d + "m)");
                }
                if (found.isEmpty()) MessageUtil.send(player, "&7附近没有玩家。");
                else MessageUtil.send(player, "&a附近: &f" + String.join(", ", found));
            }
            case "sun", "rain", "day", "night", "time", "weather" -> {
                if (!on("weather")) return true;
                if (!admin(sender) && !sender.hasPermission("selmetix.weather")) { MessageUtil.send(sender, "&c没有权限。"); return true; }
                Player p = sender instanceof Player pl ? pl : null;
                // Console has no world of its own, so the first world in Bukkit's list is used.
                World world = p != null ? p.getWorld() : Bukkit.getWorlds().get(0);
                switch (name) {
                    // Tick 1000 is early morning and 13000 is nightfall.
                    case "day" -> { world.setTime(1000); MessageUtil.send(sender, "&a已设为白天。"); }
                    case "night" -> { world.setTime(13000); MessageUtil.send(sender, "&a已设为夜晚。"); }
                    case "sun" -> { world.setStorm(false); world.setThundering(false); MessageUtil.send(sender, "&a已放晴。"); }
                    // Unlike /weather rain, this leaves any thunder as it was.
                    case "rain" -> { world.setStorm(true); MessageUtil.send(sender, "&a已下雨。"); }
                    case "time" -> {
                        if (args.length < 1) { MessageUtil.send(sender, "&c用法：/time <day|night|数字>"); return true; }
                        if (args[0].equalsIgnoreCase("day")) world.setTime(1000);
                        else if (args[0].equalsIgnoreCase("night")) world.setTime(13000);
                        else {
                            // Any number parsed as a long is used as-is, e.g. /time 6000 sets
                            // noon; non-numeric text is reported and ends the command.
                            try { world.setTime(Long.parseLong(args[0])); }
                            catch (NumberFormatException e) { MessageUtil.send(sender, "&c无效时间。"); return true; }
                        }
                        MessageUtil.send(sender, "&a时间已设置。");
                    }
                    case "weather" -> {
                        if (args.length < 1) { MessageUtil.send(sender, "&c用法：/weather <sun|rain|thunder>"); return true; }
                        // Locale.ROOT keeps lower-casing independent of the server locale.
                        switch (args[0].toLowerCase(Locale.ROOT)) {
                            case "sun", "clear" -> { world.setStorm(false); world.setThundering(false); }
                            case "rain" -> { world.setStorm(true); world.setThundering(false); }
                            case "thunder" -> { world.setStorm(true); world.setThundering(true); }
                            default -> { MessageUtil.send(sender, "&c用法：/weather <sun|rain|thunder>"); return true; }
                        }
                        MessageUtil.send(sender, "&a天气已设置。");
                    }
                }
            }
            // Reached for any resolved name not listed above; this help text is sent instead of an
            // error.
            default -> MessageUtil.send(sender, "&e实用指令：clearlag/lock/heal/feed/repair/trash/ec/wb/god/vanish/invsee/near");
        }
        return true;
    }

    /**
     * Unvanishing shows the player to everyone. Vanishing hides them only from players who are
     * neither server admins nor holders of selmetix.vanish.see.
     */
    private void toggleVanish(Player player) {
        // Membership in vanish decides which way the toggle goes, and the set is updated before
        // players are shown or hidden.
        UUID id = player.getUniqueId();
        if (vanish.contains(id)) {
            vanish.remove(id);
            // Shows the player to every online player, including admins from whom they were never
            // hidden.
            for (Player o : Bukkit.getOnlinePlayers()) {
                VersionApi.showPlayer(plugin, o, player);
            }
            MessageUtil.send(player, "&e已取消隐身。");
        } else {
            vanish.add(id);
            for (Player o : Bukkit.getOnlinePlayers()) {
                // Server admins and holders of selmetix.vanish.see keep seeing vanished players.
                if (AdminAccess.isServerAdmin(o)) continue;
                if (o.hasPermission("selmetix.vanish.see")) continue;
                VersionApi.hidePlayer(plugin, o, player);
            }
            MessageUtil.send(player, "&a已隐身。");
        }
    }

    /**
     * The label is used only when the registered name is blank; both are lower-cased with
     * Locale.ROOT.
     */
    private String resolve(Command command, String label) {
        String n = command.getName().toLowerCase(Locale.ROOT);
        if (!n.isBlank()) return n;
        return label.toLowerCase(Locale.ROOT);
    }

    @EventHandler
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        // Cancels damage of every cause, so a god player also survives falls and fire.
        if (god.contains(p.getUniqueId())) e.setCancelled(true);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player joiner = e.getPlayer();
        // Hides each vanished player who is online from the newcomer; offline entries are skipped
        // via the null check, and admin or see-permission joiners are left able to see them.
        for (UUID id : vanish) {
            Player v = Bukkit.getPlayer(id);
            if (v == null) continue;
            if (AdminAccess.isServerAdmin(joiner)) continue;
            if (joiner.hasPermission("selmetix.vanish.see")) continue;
            VersionApi.hidePlayer(plugin, joiner, v);
        }
        // A rejoining vanished player must be hidden again from everyone online, because hiding
        // does not carry over between sessions.
        if (vanish.contains(joiner.getUniqueId())) {
            for (Player o : Bukkit.getOnlinePlayers()) {
                if (AdminAccess.isServerAdmin(o)) continue;
                if (o.hasPermission("selmetix.vanish.see")) continue;
                VersionApi.hidePlayer(plugin, o, joiner);
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Scoreboard cleanup runs here as well, so ScoreboardService relies on this listener to
        // drop quitting players.
        scoreboard.remove(e.getPlayer());
        god.remove(e.getPlayer().getUniqueId());
        invseeView.remove(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onInvClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player p)) return;
        // Closing any inventory ends the invsee entry, not only closing the target's inventory.
        invseeView.remove(p.getUniqueId());
        String title = e.getView().getTitle();
        // Matching is by title substring, so any inventory whose title contains 垃圾箱 is emptied on
        // close.
        if (title != null && title.contains("垃圾箱")) {
            e.getInventory().clear();
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = resolve(command, alias);
        // Names are matched by case-insensitive prefix, e.g. "st" offers "Steve" and "Stella".
        if (args.length == 1 && (name.equals("invsee") || name.equals("endersee") || name.equals("ecsee"))) {
            List<String> out = new ArrayList<>();
            String p = args[0].toLowerCase(Locale.ROOT);
            for (Player o : Bukkit.getOnlinePlayers()) {
                if (o.getName().toLowerCase(Locale.ROOT).startsWith(p)) out.add(o.getName());
            }
            return out;
        }
        // Offered only for the first argument; later positions fall through to an empty list.
        if (args.length == 1 && (name.equals("clearlag") || name.equals("lagg"))) return List.of("all", "items");
        if (args.length == 1 && name.equals("weather")) return List.of("sun", "rain", "thunder");
        if (args.length == 1 && name.equals("time")) return List.of("day", "night");
        return List.of();
    }
}
