package com.selmetix.addon;

import com.selmetix.SelmeTix;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;

/** 全息图 /holo：每行一个隐形盔甲架，重启后保留（数据存于云端 holograms） */
public final class HologramService {
    /** Distance between two lines, in blocks. */
    private static final double LINE_GAP = 0.25;

    private static final class Holo {
        String id, world;
        double x, y, z;
        List<String> lines = new ArrayList<>();
        final List<ArmorStand> stands = new ArrayList<>();
    }

    private final SelmeTix plugin;
    /** Keyed by lowercased id, in creation order. */
    private final Map<String, Holo> holos = new LinkedHashMap<>();
    private int task = -1;

    public HologramService(SelmeTix plugin) {
        this.plugin = plugin;
        load();
        // Stands are not persistent, so they vanish with their chunk; this respawns them once the
        // chunk is loaded again, and spawns all of them shortly after start.
        task = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::refresh, 40L, 100L);
    }

    public boolean enabled() {
        return plugin.moduleActive("hologram");
    }

    private boolean admin(Player p) {
        if (AdminAccess.isServerAdmin(p) || p.hasPermission("selmetix.admin") || p.hasPermission("selmetix.hologram.admin")) return true;
        MessageUtil.send(p, "&c没有权限");
        return false;
    }

    public void shutdown() {
        if (task >= 0) Bukkit.getScheduler().cancelTask(task);
        for (Holo h : holos.values()) despawn(h);
        save();
    }

    public Collection<String> ids() {
        return holos.keySet();
    }

    private void refresh() {
        if (!enabled()) return;
        for (Holo h : holos.values()) {
            World w = Bukkit.getWorld(h.world);
            if (w == null || !w.isChunkLoaded((int) Math.floor(h.x) >> 4, (int) Math.floor(h.z) >> 4)) continue;
            boolean ok = h.stands.size() == h.lines.size();
            for (ArmorStand as : h.stands) ok &= as.isValid();
            if (!ok) spawn(h);
        }
    }

    private void spawn(Holo h) {
        despawn(h);
        World w = Bukkit.getWorld(h.world);
        if (w == null || !enabled()) return;
        for (int i = 0; i < h.lines.size(); i++) {
            String text = MessageUtil.color(h.lines.get(i));
            h.stands.add(w.spawn(new Location(w, h.x, h.y - i * LINE_GAP, h.z), ArmorStand.class, as -> {
                as.setVisible(false);
                as.setMarker(true);
                as.setGravity(false);
                as.setInvulnerable(true);
                as.setCustomName(text);
                as.setCustomNameVisible(true);
                as.setPersistent(false);
            }));
        }
    }

    private void despawn(Holo h) {
        for (ArmorStand as : h.stands) as.remove();
        h.stands.clear();
    }

    private Holo find(Player p, String id) {
        Holo h = holos.get(id.toLowerCase(Locale.ROOT));
        if (h == null) MessageUtil.send(p, "&c全息图不存在 &7· /holo list");
        return h;
    }

    private static void place(Holo h, Location loc) {
        h.world = loc.getWorld().getName();
        h.x = loc.getX();
        h.y = loc.getY() + 2.0;
        h.z = loc.getZ();
    }

    private static List<String> split(String text) {
        return new ArrayList<>(Arrays.asList(text.split("\\|")));
    }

    private void changed(Holo h) {
        spawn(h);
        save();
    }

    public void list(Player p) {
        if (!admin(p)) return;
        MessageUtil.send(p, "&6===== 全息图 =====");
        if (holos.isEmpty()) MessageUtil.send(p, "&7暂无 · /holo create <id> <文字>");
        for (Holo h : holos.values()) {
            MessageUtil.send(p, "&e" + h.id + " &7· " + h.world + " " + (int) h.x + "," + (int) h.y + "," + (int) h.z + " &8· " + h.lines.size() + " 行");
        }
    }

    public void create(Player p, String id, String text) {
        if (!admin(p)) return;
        // Same id rule as player warps: lowercase a-z, 0-9, '_' and CJK, so an id is one YAML key.
        String key = id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\u4e00-\u9fff]", "");
        if (key.isBlank()) {
            MessageUtil.send(p, "&c名称无效");
            return;
        }
        if (holos.containsKey(key)) {
            MessageUtil.send(p, "&c全息图已存在：" + key);
            return;
        }
        Holo h = new Holo();
        h.id = key;
        h.lines = split(text);
        place(h, p.getLocation());
        holos.put(key, h);
        changed(h);
        MessageUtil.send(p, "&a已创建全息图 &e" + key);
    }

    public void delete(Player p, String id) {
        if (!admin(p)) return;
        Holo h = find(p, id);
        if (h == null) return;
        despawn(h);
        holos.remove(h.id);
        save();
        MessageUtil.send(p, "&e已删除全息图 &f" + h.id);
    }

    public void move(Player p, String id) {
        if (!admin(p)) return;
        Holo h = find(p, id);
        if (h == null) return;
        place(h, p.getLocation());
        changed(h);
        MessageUtil.send(p, "&a已移动全息图 &e" + h.id);
    }

    public void setText(Player p, String id, String text) {
        if (!admin(p)) return;
        Holo h = find(p, id);
        if (h == null) return;
        h.lines = split(text);
        changed(h);
        MessageUtil.send(p, "&a已更新全息图 &e" + h.id);
    }

    public void addLine(Player p, String id, String text) {
        if (!admin(p)) return;
        Holo h = find(p, id);
        if (h == null) return;
        h.lines.add(text);
        changed(h);
        MessageUtil.send(p, "&a已添加一行 &7(" + h.lines.size() + " 行)");
    }

    public void teleport(Player p, String id) {
        if (!admin(p)) return;
        Holo h = find(p, id);
        if (h == null) return;
        World w = Bukkit.getWorld(h.world);
        if (w == null) {
            MessageUtil.send(p, "&c世界未加载");
            return;
        }
        p.teleport(new Location(w, h.x, h.y - 2.0, h.z));
        MessageUtil.send(p, "&a已传送到全息图 &e" + h.id);
    }

    public void near(Player p, double radius) {
        if (!admin(p)) return;
        Location at = p.getLocation();
        MessageUtil.send(p, "&6===== 附近全息图 &7(" + (int) radius + " 格) &6=====");
        int n = 0;
        for (Holo h : holos.values()) {
            if (!h.world.equals(at.getWorld().getName())) continue;
            double d = Math.sqrt(Math.pow(h.x - at.getX(), 2) + Math.pow(h.y - at.getY(), 2) + Math.pow(h.z - at.getZ(), 2));
            if (d > radius) continue;
            MessageUtil.send(p, "&e" + h.id + " &7· " + String.format(Locale.ROOT, "%.1f", d) + " 格 &8· " + h.lines.size() + " 行");
            n++;
        }
        if (n == 0) MessageUtil.send(p, "&7附近没有全息图");
    }

    private void load() {
        YamlConfiguration y = plugin.getCloudDataStore() != null ? plugin.getCloudDataStore().getYaml("holograms") : new YamlConfiguration();
        ConfigurationSection root = y.getConfigurationSection("holograms");
        if (root == null) return;
        for (String key : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(key);
            if (s == null || s.getString("world") == null) continue;
            Holo h = new Holo();
            h.id = key.toLowerCase(Locale.ROOT);
            h.world = s.getString("world");
            h.x = s.getDouble("x");
            h.y = s.getDouble("y");
            h.z = s.getDouble("z");
            h.lines = new ArrayList<>(s.getStringList("lines"));
            holos.put(h.id, h);
        }
    }

    private void save() {
        YamlConfiguration y = new YamlConfiguration();
        for (Holo h : holos.values()) {
            String path = "holograms." + h.id + ".";
            y.set(path + "world", h.world);
            y.set(path + "x", h.x);
            y.set(path + "y", h.y);
            y.set(path + "z", h.z);
            y.set(path + "lines", h.lines);
        }
        if (plugin.getCloudDataStore() != null) plugin.getCloudDataStore().putYaml("holograms", y);
    }
}
