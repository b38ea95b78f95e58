/*
 * Keeps player-made teleport points in an insertion-ordered map keyed by lowercased name. The map
 * is loaded once from the cloud data store's "pwarps" YAML when the service is built, and save()
 * rewrites that document whole after every set or delete. set() cleans the name and enforces the
 * per-player cap and name ownership, with admins bypassing both. go() finds the world, charges a
 * fee to non-owners and pays it to the owner, then teleports. Without a cloud data store nothing
 * is loaded and saves are dropped, so warps exist only in memory.
 */
package com.selmetix.addon;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** 玩家地标 /pwarp */
public final class PlayerWarpService {

    /**
     * Mutable record for one warp; its fields match the YAML keys written by save(), and name
     * always equals the lowercased map key.
     */
    public static final class Warp {
        public String name;
        public UUID owner;
        public String ownerName;
        public String world;
        public double x, y, z;
        public float yaw, pitch;
        public double fee;
    }

    private final SelmeTix plugin;
    /**
     * Re-putting an existing key keeps its original position, so list() shows warps in
     * first-created or loaded order.
     */
    private final Map<String, Warp> warps = new LinkedHashMap<>();

    public PlayerWarpService(SelmeTix plugin) {
        this.plugin = plugin;
        load();
    }

    public boolean enabled() {
        return plugin.moduleActive("pwarp");
    }

    public int maxPerPlayer() {
        // The config value is clamped, so 0 or a negative value still allows one warp per player;
        // the default is 3.
        return Math.max(1, plugin.getConfig().getInt("modules.pwarp.max-per-player", 3));
    }

    private void load() {
        YamlConfiguration y = plugin.getCloudDataStore() != null
                ? plugin.getCloudDataStore().getYaml("pwarps") : new YamlConfiguration();
        ConfigurationSection root = y.getConfigurationSection("warps");
        if (root == null) return;
        for (String key : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(key);
            if (s == null) continue;
            Warp w = new Warp();
            // Keys are lowercased so hand-edited entries with capitals still match the lowercased
            // lookups in go() and delete().
            w.name = key.toLowerCase(Locale.ROOT);
            // A missing owner falls back to an empty string, which makes UUID.fromString throw, so
            // such entries are skipped entirely.
            try { w.owner = UUID.fromString(s.getString("owner", "")); } catch (Exception ex) { continue; }
            w.ownerName = s.getString("owner-name", "?");
            w.world = s.getString("world");
            w.x = s.getDouble("x");
            w.y = s.getDouble("y");
            w.z = s.getDouble("z");
            w.yaw = (float) s.getDouble("yaw");
            w.pitch = (float) s.getDouble("pitch");
            w.fee = s.getDouble("fee", 0);
            warps.put(w.name, w);
        }
    }

    public void save() {
        // Building a fresh document from the map means deleted warps vanish from stored data
        // instead of lingering under old keys.
        YamlConfiguration y = new YamlConfiguration();
        for (Warp w : warps.values()) {
            String p = "warps." + w.name + ".";
            y.set(p + "owner", w.owner.toString());
            y.set(p + "owner-name", w.ownerName);
            y.set(p + "world", w.world);
            y.set(p + "x", w.x);
            y.set(p + "y", w.y);
            y.set(p + "z", w.z);
            y.set(p + "yaw", w.yaw);
            y.set(p + "pitch", w.pitch);
            y.set(p + "fee", w.fee);
        }
        if (plugin.getCloudDataStore() != null) plugin.getCloudDataStore().putYaml("pwarps", y);
    }

    public void set(Player p, String name, double fee) {
        if (!enabled()) return;
        // Keeps only lowercase letters, digits, underscore and CJK ideographs; for example
        // "My-Base!" becomes "mybase", and "!!!" becomes blank and is rejected.
        String id = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\u4e00-\u9fff]", "");
        if (id.isBlank()) {
            MessageUtil.send(p, "&c名称无效");
            return;
        }
        int owned = 0;
        // Counts this player's warps across the whole map, used only for the cap check below.
        for (Warp w : warps.values()) if (w.owner.equals(p.getUniqueId())) owned++;
        Warp existing = warps.get(id);
        // Only admins may overwrite a name held by someone else, and the overwrite hands ownership
        // to the admin because owner is set from the caller below.
        if (existing != null && !existing.owner.equals(p.getUniqueId()) && !p.hasPermission("selmetix.admin")) {
            MessageUtil.send(p, "&c该名称已被占用");
            return;
        }
        // The cap applies only to new names. With max 3 and three owned, re-setting your own
        // "home" moves it, but a new "farm" is refused.
        if (existing == null && owned >= maxPerPlayer() && !p.hasPermission("selmetix.admin")) {
            MessageUtil.send(p, "&c最多设置 " + maxPerPlayer() + " 个地标");
            return;
        }
        Location loc = p.getLocation();
        Warp w = new Warp();
        w.name = id;
        w.owner = p.getUniqueId();
        w.ownerName = p.getName();
        w.world = loc.getWorld().getName();
        w.x = loc.getX();
        w.y = loc.getY();
        w.z = loc.getZ();
        w.yaw = loc.getYaw();
        w.pitch = loc.getPitch();
        // Negative fees are stored as 0, which means free.
        w.fee = Math.max(0, fee);
        warps.put(id, w);
        save();
        MessageUtil.send(p, "&a已设置地标 &e" + id + (w.fee > 0 ? " &7费用 " + w.fee : ""));
    }

    public void delete(Player p, String name) {
        // Lookup only lowercases and does not apply the set() filter, so "My-Base" will not find a
        // warp stored as "mybase".
        Warp w = warps.get(name.toLowerCase(Locale.ROOT));
        if (w == null) {
            MessageUtil.send(p, "&c地标不存在");
            return;
        }
        if (!w.owner.equals(p.getUniqueId()) && !p.hasPermission("selmetix.admin")) {
            MessageUtil.send(p, "&c这不是你的地标");
            return;
        }
        warps.remove(w.name);
        save();
        MessageUtil.send(p, "&e已删除地标 &f" + w.name);
    }

    public void go(Player p, String name) {
        Warp w = warps.get(name.toLowerCase(Locale.ROOT));
        if (w == null) {
            MessageUtil.send(p, "&c地标不存在 · /pwarp list");
            return;
        }
        World world = Bukkit.getWorld(w.world);
        if (world == null) {
            MessageUtil.send(p, "&c世界未加载");
            return;
        }
        // A fee is charged only when it is positive, an economy service exists and the traveller
        // is not the owner; otherwise the teleport is free.
        if (w.fee > 0 && plugin.getEconomyService() != null && !w.owner.equals(p.getUniqueId())) {
            if (!plugin.getEconomyService().has(p, w.fee)) {
                MessageUtil.send(p, "&c需要 " + w.fee + " 金币");
                return;
            }
            plugin.getEconomyService().withdraw(p, w.fee);
            // The owner is looked up as an OfflinePlayer so payment reaches them even when they
            // are not online.
            OfflinePlayer owner = Bukkit.getOfflinePlayer(w.owner);
            plugin.getEconomyService().deposit(owner, w.fee);
        }
        p.teleport(new Location(world, w.x, w.y, w.z, w.yaw, w.pitch));
        MessageUtil.send(p, "&a已传送到地标 &e" + w.name + " &7(" + w.ownerName + ")");
    }

    public void list(Player p) {
        MessageUtil.send(p, "&6===== 玩家地标 =====");
        if (warps.isEmpty()) {
            MessageUtil.send(p, "&7暂无 · /pwarp set <名> [费用]");
            return;
        }
        for (Warp w : warps.values()) {
            MessageUtil.send(p, "&e" + w.name + " &7· " + w.ownerName
                    + (w.fee > 0 ? " · 费用 " + w.fee : "")
                    + " &8· /pwarp " + w.name);
        }
    }

    public Map<String, Warp> all() {
        // Returns the live map itself, so changes made through it reach disk only when save() is
        // later called.
        return warps;
    }
}
