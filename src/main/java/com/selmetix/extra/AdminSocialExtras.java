/*
 * Bundles several optional server features into one Bukkit listener: maintenance lockout, an item
 * blacklist, hopper throttling, webhook posts, chat titles, job payouts, clans, marriage, pets and
 * bounties. Per-player state lives in concurrent maps keyed by UUID. Jobs, titles, clans,
 * marriages and bounties are read from the cloud store's "social" YAML document in the
 * constructor, and the whole document is rewritten by save() after each change. Job XP, pets and
 * hopper timestamps stay in memory only. Most handlers first check plugin.moduleActive for their
 * module and do nothing when it is off.
 */
package com.selmetix.extra;

import com.selmetix.SelmeTix;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MaterialNames;
import com.selmetix.util.MessageUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

public final class AdminSocialExtras implements Listener {

    private final SelmeTix plugin;
    /**
     * Values are stored lowercased by setJob and compared against the literal job names in the job
     * handlers.
     */
    private final Map<UUID, String> jobs = new ConcurrentHashMap<>();
    /**
     * Counts paid work actions per player; jobEarn adds one per payout, and the count is lost on
     * restart because save() never writes it.
     */
    private final Map<UUID, Integer> jobXp = new ConcurrentHashMap<>();
    private final Map<UUID, String> clans = new ConcurrentHashMap<>();
    /**
     * marry writes both directions and divorce removes both, so each entry normally has a matching
     * reverse entry.
     */
    private final Map<UUID, UUID> married = new ConcurrentHashMap<>();
    private final Map<UUID, String> titles = new ConcurrentHashMap<>();
    /**
     * Amounts add up through merge and the entry is removed when a kill claims it.
     */
    private final Map<UUID, Double> bounties = new ConcurrentHashMap<>();
    private final Map<UUID, Wolf> pets = new ConcurrentHashMap<>();
    /**
     * Keyed by the source holder's toString(); the value is the time in milliseconds of the last
     * move that was let through.
     */
    private final Map<String, Long> hopperTick = new ConcurrentHashMap<>();
    /**
     * Seeded from config in the constructor and read by onLogin; the runtime flag is separate from
     * the module-active check.
     */
    private boolean maintenance;

    public AdminSocialExtras(SelmeTix plugin) {
        this.plugin = plugin;
        load();
        maintenance = plugin.getConfig().getBoolean("modules.maintenance.active", false);
    }

    /**
     * Top-level keys must parse as UUIDs. If a key or its marry value fails to parse, the
     * exception skips the rest of that entry, but fields already put stay loaded. For example, a
     * bad marry value keeps job, title and clan but drops bounty.
     */
    private void load() {
        // Without a cloud store an empty configuration is used, so every map starts empty.
        YamlConfiguration y = plugin.getCloudDataStore() != null
                ? plugin.getCloudDataStore().getYaml("social") : new YamlConfiguration();
        for (String k : y.getKeys(false)) {
            try {
                UUID id = UUID.fromString(k);
                if (y.contains(k + ".job")) jobs.put(id, y.getString(k + ".job"));
                if (y.contains(k + ".title")) titles.put(id, y.getString(k + ".title"));
                if (y.contains(k + ".clan")) clans.put(id, y.getString(k + ".clan"));
                if (y.contains(k + ".marry")) married.put(id, UUID.fromString(y.getString(k + ".marry")));
                if (y.contains(k + ".bounty")) bounties.put(id, y.getDouble(k + ".bounty"));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds a fresh document from the union of all five key sets, so a player with only a bounty
     * is still written and removed entries disappear. Without a cloud store nothing is persisted.
     */
    public void save() {
        YamlConfiguration y = new YamlConfiguration();
        Set<UUID> all = new HashSet<>();
        all.addAll(jobs.keySet());
        all.addAll(titles.keySet());
        all.addAll(clans.keySet());
        all.addAll(married.keySet());
        all.addAll(bounties.keySet());
        for (UUID id : all) {
            String p = id.toString();
            if (jobs.containsKey(id)) y.set(p + ".job", jobs.get(id));
            if (titles.containsKey(id)) y.set(p + ".title", titles.get(id));
            if (clans.containsKey(id)) y.set(p + ".clan", clans.get(id));
            if (married.containsKey(id)) y.set(p + ".marry", married.get(id).toString());
            if (bounties.containsKey(id)) y.set(p + ".bounty", bounties.get(id));
        }
        if (plugin.getCloudDataStore() != null) {
            plugin.getCloudDataStore().putYaml("social", y);
        }
    }

    /**
     * Persists the flag to config. When it is turned on, every online player who is neither a
     * server admin nor holds the bypass permission is kicked with the configured message.
     */
    public void setMaintenance(boolean on) {
        maintenance = on;
        plugin.getConfig().set("modules.maintenance.active", on);
        plugin.saveConfig();
        if (on) {
            String msg = MessageUtil.color(plugin.getConfig().getString(
                    "modules.maintenance.kick-message", "&c服务器维护中"));
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!AdminAccess.isServerAdmin(p) && !p.hasPermission("selmetix.maintenance.bypass")) {
                    p.kickPlayer(msg);
                }
            }
            Bukkit.broadcastMessage(MessageUtil.color("&c[维护] 已开启维护模式。"));
        } else {
            Bukkit.broadcastMessage(MessageUtil.color("&a[维护] 维护模式已关闭。"));
        }
    }

    /**
     * Updates only the in-memory flag, with no config write, kicks or broadcast.
     */
    public void syncMaintenanceFlag(boolean on) {
        maintenance = on;
    }

    public boolean isMaintenance() {
        return maintenance;
    }

    /**
     * HIGHEST priority runs after lower priorities, so this disallow takes precedence over their
     * results.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLogin(PlayerLoginEvent e) {
        if (!plugin.moduleActive("maintenance")) return;
        if (!maintenance) return;
        Player p = e.getPlayer();
        if (AdminAccess.isServerAdmin(p) || p.hasPermission("selmetix.maintenance.bypass")) return;
        e.disallow(PlayerLoginEvent.Result.KICK_OTHER, MessageUtil.color(
                plugin.getConfig().getString("modules.maintenance.kick-message", "&c服务器维护中")));
    }

    // 物品黑名单
    @EventHandler(ignoreCancelled = true)
    public void onBlacklistPlace(BlockPlaceEvent e) {
        if (!plugin.moduleActive("itemblacklist")) return;
        if (isBlacklisted(e.getBlock().getType())) {
            e.setCancelled(true);
            MessageUtil.send(e.getPlayer(), "&c该物品已被禁止放置。");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlacklistCraft(CraftItemEvent e) {
        if (!plugin.moduleActive("itemblacklist")) return;
        ItemStack r = e.getCurrentItem();
        if (r != null && isBlacklisted(r.getType())) {
            e.setCancelled(true);
            if (e.getWhoClicked() instanceof Player p) {
                MessageUtil.send(p, "&c该物品已被禁止合成。");
            }
        }
    }

    /**
     * Re-reads config on each call and accepts two forms: a YAML list, or a single string split on
     * ASCII commas, full-width commas or newlines. Names that MaterialNames cannot resolve are
     * skipped.
     */
    private boolean isBlacklisted(Material m) {
        for (String s : plugin.getConfig().getStringList("modules.itemblacklist.items")) {
            Material x = MaterialNames.resolve(s);
            if (x != null && x == m) return true;
        }
        String raw = plugin.getConfig().getString("modules.itemblacklist.items", "");
        for (String s : raw.split("[,，\\n]")) {
            Material x = MaterialNames.resolve(s);
            if (x != null && x == m) return true;
        }
        return false;
    }

    /**
     * Throttles each source holder to one move per cooldown, floored at 50 ms (default 200). With
     * a 200 ms cooldown and the last move at 1000, a move at 1150 is cancelled; one at 1200 passes
     * and records 1200. Cancelled moves do not reset the timestamp.
     */
    @EventHandler(ignoreCancelled = true)
    public void onHopper(InventoryMoveItemEvent e) {
        if (!plugin.moduleActive("hopperlimit")) return;
        if (e.getSource().getHolder() == null) return;
        String key = e.getSource().getHolder().toString();
        long now = System.currentTimeMillis();
        int cd = Math.max(50, plugin.getConfig().getInt("modules.hopperlimit.cooldown-ms", 200));
        Long last = hopperTick.get(key);
        if (last != null && (now - last) < cd) {
            e.setCancelled(true);
            return;
        }
        hopperTick.put(key, now);
    }

    // Webhook
    public void webhook(String content) {
        if (!plugin.moduleActive("webhook")) return;
        String url = plugin.getConfig().getString("modules.webhook.url", "");
        if (url == null || url.isBlank()) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                // Builds the JSON by hand. Backslashes are doubled, double quotes become single
                // quotes, and CR/LF become \r and \n, so say "hi" is sent as say 'hi'.
                String body = "{\"content\":\"" + content.replace("\\", "\\\\").replace("\"", "'")
                        .replace("\r", "\\r").replace("\n", "\\n") + "\"}";
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code makes the request actually complete; the code itself
                // is ignored.
                c.getResponseCode();
                c.disconnect();
            } catch (Exception ignored) {
            }
        });
    }

    // 聊天称号/前缀
    @EventHandler
    public void onChatTitle(AsyncPlayerChatEvent e) {
        if (!plugin.moduleActive("title")) return;
        String t = titles.get(e.getPlayer().getUniqueId());
        if (t == null || t.isBlank()) return;
        // The title may carry its own colour codes, so &7 restores grey for the closing bracket
        // and &r resets before the existing format.
        e.setFormat(MessageUtil.color("&7[" + t + "&7] &r") + e.getFormat());
    }

    public void setJob(Player p, String job) {
        jobs.put(p.getUniqueId(), job.toLowerCase(Locale.ROOT));
        save();
        MessageUtil.send(p, "&a已选择职业：&e" + job);
    }

    /**
     * XP is incremented before the pay is computed. With base 1.0, the first payout is 1.01 and
     * the hundredth is 2.0. If there is no economy service, XP still grows but nothing is paid.
     */
    public void jobEarn(Player p, double base) {
        if (!plugin.moduleActive("jobs")) return;
        if (!jobs.containsKey(p.getUniqueId())) return;
        int xp = jobXp.merge(p.getUniqueId(), 1, Integer::sum);
        double pay = base * (1.0 + xp / 100.0);
        if (plugin.getEconomyService() != null) {
            plugin.getEconomyService().deposit(p, pay);
        }
    }

    /** The plain jobs' work: miner mines stone and ores, farmer harvests crops, builder places, hunter kills mobs. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJobBreak(BlockBreakEvent e) {
        String job = jobs.get(e.getPlayer().getUniqueId());
        String t = e.getBlock().getType().name();
        // A null job matches neither name. Suffix checks cover every *_ORE block and any name
        // ending in STONE, such as COBBLESTONE or SANDSTONE. MONITOR with ignoreCancelled counts
        // only breaks that went through.
        boolean work = "miner".equals(job) && (t.endsWith("_ORE") || t.endsWith("STONE") || t.equals("DEEPSLATE"))
                || "farmer".equals(job) && (t.equals("WHEAT") || t.equals("CARROTS") || t.equals("POTATOES") || t.equals("BEETROOTS"));
        if (work) jobEarn(e.getPlayer(), 1.0);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJobPlace(BlockPlaceEvent e) {
        if ("builder".equals(jobs.get(e.getPlayer().getUniqueId()))) jobEarn(e.getPlayer(), 1.0);
    }

    @EventHandler
    public void onJobKill(EntityDeathEvent e) {
        Player k = e.getEntity().getKiller();
        // Only non-player deaths with a player killer count toward the hunter job.
        if (k != null && !(e.getEntity() instanceof Player) && "hunter".equals(jobs.get(k.getUniqueId()))) jobEarn(k, 1.0);
    }

    public void setClan(Player p, String name) {
        clans.put(p.getUniqueId(), name);
        save();
        MessageUtil.send(p, "&a已加入/创建公会：&e" + name);
    }

    public void marry(Player a, Player b) {
        // Both directions are written so that divorce can find the partner from either player.
        married.put(a.getUniqueId(), b.getUniqueId());
        married.put(b.getUniqueId(), a.getUniqueId());
        save();
        Bukkit.broadcastMessage(MessageUtil.color("&d[结婚] &f" + a.getName() + " 与 " + b.getName() + " 结婚了！"));
    }

    public void divorce(Player p) {
        // The message and save happen even when the player was not married.
        UUID other = married.remove(p.getUniqueId());
        if (other != null) married.remove(other);
        save();
        MessageUtil.send(p, "&e已离婚。");
    }

    public void setTitle(Player p, String title) {
        titles.put(p.getUniqueId(), title);
        save();
        MessageUtil.send(p, "&a称号已设置：&e" + title);
    }

    public void spawnPet(Player p) {
        if (!plugin.moduleActive("pet")) return;
        // Despawning the previous wolf first keeps at most one tracked pet per player.
        removePet(p);
        // The consumer sets up the wolf before it joins the world, so its owner and name are
        // already in place when it appears.
        Wolf w = p.getWorld().spawn(p.getLocation(), Wolf.class, wolf -> {
            wolf.setOwner(p);
            wolf.setCustomName(MessageUtil.color("&b" + p.getName() + "的宠物"));
            wolf.setCustomNameVisible(true);
            wolf.setSitting(false);
        });
        pets.put(p.getUniqueId(), w);
        MessageUtil.send(p, "&a宠物已召唤。");
    }

    public void removePet(Player p) {
        Wolf w = pets.remove(p.getUniqueId());
        if (w != null && !w.isDead()) w.remove();
    }

    /**
     * A missing economy service is reported the same way as an insufficient balance. Bounties add
     * up: 50 and then 30 on the same target broadcasts a total of 80.
     */
    public void addBounty(Player target, double amount, Player from) {
        if (plugin.getEconomyService() == null || !plugin.getEconomyService().has(from, amount)) {
            MessageUtil.send(from, "&c余额不足。");
            return;
        }
        plugin.getEconomyService().withdraw(from, amount);
        bounties.merge(target.getUniqueId(), amount, Double::sum);
        save();
        Bukkit.broadcastMessage(MessageUtil.color("&c[悬赏] &f" + from.getName() + " 对 " + target.getName()
                + " 增加悬赏 &e" + amount + " &7(总计 " + bounties.get(target.getUniqueId()) + ")"));
    }

    @EventHandler
    public void onKillBounty(PlayerDeathEvent e) {
        if (!plugin.moduleActive("bounty")) return;
        Player dead = e.getEntity();
        Player killer = dead.getKiller();
        if (killer == null) return;
        // Removing the bounty before paying means it can be claimed only once; deaths without a
        // player killer leave it in place.
        Double bounty = bounties.remove(dead.getUniqueId());
        if (bounty == null || bounty <= 0) return;
        save();
        if (plugin.getEconomyService() != null) {
            plugin.getEconomyService().deposit(killer, bounty);
        }
        MessageUtil.send(killer, "&a你领取了悬赏 &e" + bounty);
        Bukkit.broadcastMessage(MessageUtil.color("&c[悬赏] &f" + killer.getName() + " 击杀 " + dead.getName()
                + " 领取悬赏 &e" + bounty));
        webhook("悬赏领取: " + killer.getName() + " <- " + dead.getName() + " $" + bounty);
    }

    @EventHandler
    public void onQuitPet(PlayerQuitEvent e) {
        // Pets are removed when their owner quits, so none outlive the session.
        removePet(e.getPlayer());
    }

    /**
     * Returns the backing map itself, so edits through it change live state but are not persisted
     * until the next save().
     */
    public Map<UUID, Double> bounties() {
        return bounties;
    }

    public String titleOf(UUID id) {
        return titles.get(id);
    }

    public String clanOf(UUID id) {
        return clans.get(id);
    }

    public String jobOf(UUID id) {
        return jobs.get(id);
    }
}
