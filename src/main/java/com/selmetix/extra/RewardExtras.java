/*
 * Tracks per-player playtime, pays a timed online reward, and runs offline mail, a paid crate
 * draw, vote rewards and one shared red packet that players split by grabbing. Playtime is a
 * stored total of seconds plus an open session start per player. flushSession folds the open
 * session into the total, and the repeating timer, getPlaySeconds and onQuit each flush it and
 * restart it so the total stays current. Totals go through the plugin's cloud data store under
 * "rewards": they are loaded once in the constructor and written on every quit. Mail items and
 * mail money are kept only in these in-memory maps.
 */
package com.selmetix.extra;

import com.selmetix.SelmeTix;
import com.selmetix.util.MaterialNames;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public final class RewardExtras implements Listener {

    private final SelmeTix plugin;
    /**
     * Millisecond time at which the player's not-yet-counted session began; a player has no entry
     * after quitting.
     */
    private final Map<UUID, Long> sessionStart = new ConcurrentHashMap<>();
    /**
     * Total whole seconds played; this is the only map that save writes.
     */
    private final Map<UUID, Long> playSeconds = new ConcurrentHashMap<>();
    /**
     * Millisecond time of each player's last timed payment; it keeps tickPlaytime to one deposit
     * per hour per player.
     */
    private final Map<UUID, Long> lastReward = new ConcurrentHashMap<>();
    /**
     * Items waiting to be claimed through claimMail, keyed by recipient.
     */
    private final Map<UUID, List<ItemStack>> mail = new ConcurrentHashMap<>();
    /**
     * Money waiting to be claimed, summed per recipient; only positive amounts are added.
     */
    private final Map<UUID, Double> mailMoney = new ConcurrentHashMap<>();
    private BukkitTask task;
    /**
     * The single open red packet, or null; each grab replaces it with a new record carrying the
     * reduced count and balance.
     */
    private RedPacket activePacket;
    /**
     * Players who already grabbed the current packet; cleared only when a new packet is created.
     */
    private final Set<UUID> packetGrabbers = ConcurrentHashMap.newKeySet();

    public RewardExtras(SelmeTix plugin) {
        this.plugin = plugin;
        load();
        // A delay and period of 1200 ticks is 60 seconds at the standard 20 ticks per second, so
        // playtime is flushed and rewards are checked once a minute.
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::tickPlaytime, 1200L, 1200L);
    }

    public void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        // Each UUID becomes a key under "play"; for example, two hours is stored as play.<uuid>
        // with the value 7200.
        for (Map.Entry<UUID, Long> e : playSeconds.entrySet()) yaml.set("play." + e.getKey(), e.getValue());
        // Without a cloud data store, nothing is written.
        if (plugin.getCloudDataStore() != null) plugin.getCloudDataStore().putYaml("rewards", yaml);
    }

    private void load() {
        YamlConfiguration yaml = plugin.getCloudDataStore() != null
                ? plugin.getCloudDataStore().getYaml("rewards") : new YamlConfiguration();
        // A store with no "play" section leaves every total at zero.
        if (yaml.getConfigurationSection("play") == null) return;
        for (String k : yaml.getConfigurationSection("play").getKeys(false)) {
            try {
                // Keys that do not parse as UUIDs are skipped without a message.
                playSeconds.put(UUID.fromString(k), yaml.getLong("play." + k));
            } catch (Exception ignored) {
            }
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Opens a fresh session; the mail notice is sent only when the player has at least one
        // item or a positive money amount waiting.
        sessionStart.put(e.getPlayer().getUniqueId(), System.currentTimeMillis());
        int items = mail.getOrDefault(e.getPlayer().getUniqueId(), List.of()).size();
        double money = mailMoney.getOrDefault(e.getPlayer().getUniqueId(), 0.0);
        if (items > 0 || money > 0)
            MessageUtil.send(e.getPlayer(), "&e你有邮件，使用 &a/mail &e领取。");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // The session is closed before saving so the quitting player's latest time is included.
        flushSession(e.getPlayer().getUniqueId());
        save();
    }

    private void flushSession(UUID id) {
        Long start = sessionStart.remove(id);
        if (start == null) return;
        // Rounds down to whole seconds; for example, a session of 90.7 s adds 90.
        long add = (System.currentTimeMillis() - start) / 1000L;
        playSeconds.merge(id, add, Long::sum);
    }

    private void tickPlaytime() {
        // When the module is off, the reward is zero or below, or there is no economy, this early
        // return also skips the minute-by-minute flush below.
        if (!plugin.moduleActive("playtime")) return;
        double reward = plugin.getConfig().getDouble("modules.playtime.reward-per-hour", 50.0);
        if (reward <= 0 || plugin.getEconomyService() == null) return;
        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Flushing and restarting the session each minute keeps playSeconds growing for
            // players who stay online.
            flushSession(p.getUniqueId());
            sessionStart.put(p.getUniqueId(), now);
            Long last = lastReward.get(p.getUniqueId());
            // A player with no recorded payment is paid on the first tick. After that, pay resumes
            // only once 3,600,000 ms have passed: a player paid at minute 1 is next paid at the
            // first tick at or after minute 61.
            if (last != null && now - last < 3600_000L) continue;
            lastReward.put(p.getUniqueId(), now);
            plugin.getEconomyService().deposit(p, reward);
            MessageUtil.send(p, "&a在线奖励：&e+" + reward);
        }
    }

    public long getPlaySeconds(UUID id) {
        // Closes and reopens the session so the returned total includes time up to this call.
        flushSession(id);
        sessionStart.put(id, System.currentTimeMillis());
        return playSeconds.getOrDefault(id, 0L);
    }

    public void showTop(Player p, String type) {
        if (!plugin.moduleActive("leaderboard")) return;
        MessageUtil.send(p, "&6===== 排行榜 (" + type + ") =====");
        // "money" or its alias ranks by balance; any other type ranks by stored playtime.
        if (type.equals("money") || type.equals("金币")) {
            if (plugin.getEconomyService() == null) return;
            // The balance ranking covers only online players, sorted highest first, with the first
            // 10 shown.
            List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
            online.sort(Comparator.comparingDouble((Player x) ->
                    plugin.getEconomyService().getBalance(x)).reversed());
            int i = 1;
            for (Player o : online) {
                if (i > 10) break;
                MessageUtil.send(p, "&e#" + i++ + " &f" + o.getName() + " &7- &a"
                        + (long) plugin.getEconomyService().getBalance(o));
            }
        } else {
            // Flushes every online player first so their current sessions count in the ranking.
            for (Player o : Bukkit.getOnlinePlayers()) getPlaySeconds(o.getUniqueId());
            // This ranking includes offline players who have stored totals; hours are rounded
            // down, so 5399 s shows as 1h.
            List<Map.Entry<UUID, Long>> list = new ArrayList<>(playSeconds.entrySet());
            list.sort(Map.Entry.<UUID, Long>comparingByValue().reversed());
            int i = 1;
            for (Map.Entry<UUID, Long> e : list) {
                if (i > 10) break;
                // A name can be null for a UUID the server does not know, and it is then shown as
                // "?".
                String name = Bukkit.getOfflinePlayer(e.getKey()).getName();
                long hours = e.getValue() / 3600L;
                MessageUtil.send(p, "&e#" + i++ + " &f" + (name == null ? "?" : name) + " &7- &a" + hours + "h");
            }
        }
    }

    public void sendMail(UUID to, ItemStack item, double money) {
        // The item is cloned, so later changes to the caller's stack do not alter the queued mail.
        if (item != null) mail.computeIfAbsent(to, k -> new ArrayList<>()).add(item.clone());
        if (money > 0) mailMoney.merge(to, money, Double::sum);
    }

    public void claimMail(Player p) {
        if (!plugin.moduleActive("mail")) return;
        // Both entries are removed before anything is given, so a second claim finds an empty
        // mailbox.
        List<ItemStack> items = mail.remove(p.getUniqueId());
        Double money = mailMoney.remove(p.getUniqueId());
        if ((items == null || items.isEmpty()) && (money == null || money <= 0)) {
            MessageUtil.send(p, "&7邮箱是空的。");
            return;
        }
        if (items != null) {
            for (ItemStack it : items) {
                // addItem returns what did not fit; those stacks are dropped at the player's
                // location instead.
                p.getInventory().addItem(it).values().forEach(x -> p.getWorld().dropItemNaturally(p.getLocation(), x));
            }
        }
        if (money != null && money > 0 && plugin.getEconomyService() != null)
            plugin.getEconomyService().deposit(p, money);
        MessageUtil.send(p, "&a邮件已领取。");
    }

    public void openCrate(Player p) {
        if (!plugin.moduleActive("crate")) return;
        double cost = plugin.getConfig().getDouble("modules.crate.cost", 100.0);
        // Cost is charged only when an economy exists and the cost is positive; otherwise the draw
        // is free.
        if (plugin.getEconomyService() != null && cost > 0) {
            if (!plugin.getEconomyService().has(p, cost)) {
                MessageUtil.send(p, "&c需要 &e" + cost + " &c才能抽奖。");
                return;
            }
            plugin.getEconomyService().withdraw(p, cost);
        }
        // Each entry reads "MATERIAL:amount:weight"; the built-in pool is used only when the
        // configured list is empty.
        List<String> pool = plugin.getConfig().getStringList("modules.crate.rewards");
        if (pool.isEmpty()) pool = List.of("DIAMOND:1:5", "IRON_INGOT:8:15", "BREAD:16:20", "GOLD_INGOT:4:12", "COAL:32:12");
        String pick = weightedPick(pool);
        pick = com.selmetix.util.MaterialNames.normalizeLootLine(pick);
        String[] parts = pick.split(":");
        Material mat = com.selmetix.util.MaterialNames.resolve(parts[0].trim());
        int amt = 1;
        try {
            // A missing or non-numeric amount stays 1, and amounts below 1 are raised to 1.
            if (parts.length > 1) amt = Math.max(1, Integer.parseInt(parts[1].trim()));
        } catch (Exception ignored) {
        }
        // A material name that cannot be resolved gives cobblestone instead.
        if (mat == null) mat = Material.COBBLESTONE;
        // The stack is capped at 64, so "COAL:100:5" gives a stack of 64.
        ItemStack reward = new ItemStack(mat, Math.min(64, amt));
        p.getInventory().addItem(reward).values()
                .forEach(x -> p.getWorld().dropItemNaturally(p.getLocation(), x));
        MessageUtil.send(p, "&a抽到了 &e" + mat.name() + " x" + amt);
        Bukkit.broadcastMessage(MessageUtil.color("&6[抽奖] &f" + p.getName() + " 抽到了 &e" + mat.name()));
    }

    /**
     * Picks an entry by cumulative weight. With the built-in pool the weights are 5, 15, 20, 12
     * and 12, a total of 64. The roll falls in 0 to 63: 0 to 4 gives diamond, 5 to 19 gives iron,
     * 20 to 39 gives bread, and so on.
     */
    private static String weightedPick(List<String> pool) {
        int total = 0;
        int[] weights = new int[pool.size()];
        for (int i = 0; i < pool.size(); i++) {
            String[] p = pool.get(i).split(":");
            int w = 1;
            try {
                // A missing, non-numeric or sub-1 weight counts as 1.
                if (p.length > 2) w = Math.max(1, Integer.parseInt(p[2].trim()));
            } catch (Exception ignored) {
            }
            weights[i] = w;
            total += w;
        }
        // Math.max keeps the range at least 1 when the total is 0; the roll lies in [0, total).
        int roll = (int) (Math.random() * Math.max(1, total));
        int acc = 0;
        for (int i = 0; i < pool.size(); i++) {
            acc += weights[i];
            if (roll < acc) return pool.get(i);
        }
        // Returned only if no cumulative weight exceeds the roll.
        return pool.get(pool.size() - 1);
    }

    public void voteReward(Player p) {
        if (!plugin.moduleActive("vote")) return;
        double money = plugin.getConfig().getDouble("modules.vote.reward", 200.0);
        if (plugin.getEconomyService() != null) plugin.getEconomyService().deposit(p, money);
        // The money and the items are given independently; the message adds the items suffix
        // whenever the configured list is non-empty.
        giveConfiguredItems(p, plugin.getConfig().getStringList("modules.vote.items"));
        MessageUtil.send(p, "&a感谢投票！奖励 &e" + money + " &a金币"
                + (plugin.getConfig().getStringList("modules.vote.items").isEmpty() ? "" : " + 物品"));
        Bukkit.broadcastMessage(MessageUtil.color("&b[投票] &f" + p.getName() + " 完成了投票！"));
    }

    /**
     * Unlike openCrate, this skips lines whose material does not resolve rather than substituting
     * one; amounts are clamped to 1..64 in the same way.
     */
    public static void giveConfiguredItems(Player p, List<String> lines) {
        if (lines == null || lines.isEmpty()) return;
        for (String line : lines) {
            if (line == null || line.isBlank()) continue;
            line = com.selmetix.util.MaterialNames.normalizeLootLine(line);
            String[] parts = line.split(":");
            Material mat = com.selmetix.util.MaterialNames.resolve(parts[0].trim());
            if (mat == null) continue;
            int amt = 1;
            try {
                if (parts.length > 1) amt = Math.max(1, Integer.parseInt(parts[1].trim()));
            } catch (Exception ignored) {
            }
            ItemStack stack = new ItemStack(mat, Math.min(64, amt));
            p.getInventory().addItem(stack).values().forEach(x -> p.getWorld().dropItemNaturally(p.getLocation(), x));
        }
    }

    public void createRedPacket(Player p, double total, int count) {
        if (!plugin.moduleActive("redpacket")) return;
        double min = plugin.getConfig().getDouble("modules.redpacket.min-total", 10.0);
        double max = plugin.getConfig().getDouble("modules.redpacket.max-total", 10000.0);
        int maxCount = plugin.getConfig().getInt("modules.redpacket.max-count", 50);
        // Limits are checked in order (total, then count, then balance), and each failure returns
        // before any money moves.
        if (total < min || total > max) {
            MessageUtil.send(p, "&c红包总额需在 &e" + min + " &c~ &e" + max + " &c之间。");
            return;
        }
        if (count < 1 || count > maxCount) {
            MessageUtil.send(p, "&c红包份数需在 1 ~ " + maxCount + "。");
            return;
        }
        if (plugin.getEconomyService() == null || !plugin.getEconomyService().has(p, total)) {
            MessageUtil.send(p, "&c余额不足。");
            return;
        }
        // The money is taken up front. Any packet still open is refunded to its sender and replaced.
        plugin.getEconomyService().withdraw(p, total);
        // The remaining balance of any earlier packet goes back to its sender before the packet is
        // replaced, and the grabber set starts fresh.
        refundPacket(activePacket);
        packetGrabbers.clear();
        // The packet expires 120 seconds after creation; its remaining balance starts equal to the
        // total.
        activePacket = new RedPacket(p.getUniqueId(), total, count, total, System.currentTimeMillis() + 120_000L);
        Bukkit.broadcastMessage(MessageUtil.color("&c[红包] &f" + p.getName() + " 发了 &e" + total
                + " &f红包，输入 &a/hb &f领取！共 " + count + " 个"));
    }

    public void grabRedPacket(Player p) {
        RedPacket rp = activePacket;
        if (!plugin.moduleActive("redpacket") || rp == null) {
            MessageUtil.send(p, "&c没有可抢的红包。");
            return;
        }
        // Expiry is noticed only on a grab attempt: an ended packet is cleared and its remainder
        // refunded at that point.
        if (System.currentTimeMillis() > rp.expire() || rp.remainCount() <= 0
                || rp.left() <= 0) {
            activePacket = null;
            refundPacket(rp);
            MessageUtil.send(p, "&c红包已结束。");
            return;
        }
        // Set.add returns false when the player already grabbed, which blocks repeat grabs.
        if (!packetGrabbers.add(p.getUniqueId())) {
            MessageUtil.send(p, "&c你已经抢过这个红包了。");
            return;
        }
        double give;
        // The last share takes the exact remainder, so the shares paid add up to the total.
        if (rp.remainCount() == 1) {
            give = rp.left();
        } else {
            // A random share below twice the current average, rounded to cents, with a minimum of
            // 0.01. For example, with 100 left and 4 shares remaining, the average is 25 and the
            // share falls in [0.01, 50).
            give = Math.max(0.01, Math.round(Math.random() * (rp.left() / rp.remainCount()) * 2 * 100.0) / 100.0);
        }
        // Clamped so a share never exceeds what is left.
        give = Math.min(give, rp.left());
        activePacket = new RedPacket(rp.sender(), rp.total(), rp.remainCount() - 1, rp.left() - give, rp.expire());
        // The packet is cleared as soon as its last share is taken.
        if (activePacket.remainCount() <= 0) activePacket = null;
        if (plugin.getEconomyService() != null) plugin.getEconomyService().deposit(p, give);
        MessageUtil.send(p, "&a抢到红包 &e" + give);
        Bukkit.broadcastMessage(MessageUtil.color("&c[红包] &f" + p.getName() + " 抢到了 &e" + give));
    }

    private void refundPacket(RedPacket rp) {
        if (rp == null || rp.left() <= 0) return;
        Player s = Bukkit.getPlayer(rp.sender());
        // An online sender is paid directly; otherwise the remainder is queued as mail money for
        // the next claim.
        if (s != null && plugin.getEconomyService() != null) plugin.getEconomyService().deposit(s, rp.left());
        else sendMail(rp.sender(), null, rp.left());
    }

    public record RedPacket(UUID sender, double total, int remainCount, double left, long expire) {
    }
}
