package com.selmetix.portal;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * 自定义传送门：用选区棒选出的入口方块盒 + 一个目标坐标，存于 CloudDataStore 的 "portals"。
 */
public final class PortalService {

    private static final String WAND_NAME = "&d传送门选区棒";

    /**
     * Entrance box (inclusive block corners, sorted) and destination; the destination keeps its
     * world name, so a portal into a world that is not loaded survives a save.
     */
    public static final class Portal {
        final String name;
        final String world;
        final int minX, minY, minZ, maxX, maxY, maxZ;
        String destWorld;
        double destX, destY, destZ;
        float yaw, pitch;

        Portal(String name, String world, int x1, int y1, int z1, int x2, int y2, int z2) {
            this.name = name; this.world = world;
            minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
            maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
        }

        boolean contains(Location l) {
            if (l.getWorld() == null || !l.getWorld().getName().equals(world)) return false;
            int x = l.getBlockX(), y = l.getBlockY(), z = l.getBlockZ();
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }

        /** Null when no destination is set or its world is not loaded. */
        Location dest() {
            World w = destWorld == null ? null : Bukkit.getWorld(destWorld);
            return w == null ? null : new Location(w, destX, destY, destZ, yaw, pitch);
        }

        String region() {
            return world + " (" + minX + "," + minY + "," + minZ + ")~(" + maxX + "," + maxY + "," + maxZ + ")";
        }

        String destText() {
            return destWorld == null ? "未设置"
                    : destWorld + " (" + (int) Math.floor(destX) + "," + (int) Math.floor(destY) + "," + (int) Math.floor(destZ) + ")";
        }
    }

    private final SelmeTix plugin;
    private final Map<String, Portal> portals = new LinkedHashMap<>();
    private final Map<UUID, Location> pos1 = new ConcurrentHashMap<>();
    private final Map<UUID, Location> pos2 = new ConcurrentHashMap<>();

    public PortalService(SelmeTix plugin) {
        this.plugin = plugin;
        load();
    }

    public boolean enabled() {
        return plugin.moduleActive("customportal");
    }

    private void load() {
        portals.clear();
        YamlConfiguration yaml = plugin.getCloudDataStore() != null
                ? plugin.getCloudDataStore().getYaml("portals") : new YamlConfiguration();
        ConfigurationSection sec = yaml.getConfigurationSection("portals");
        if (sec == null) return;
        for (String name : sec.getKeys(false)) {
            ConfigurationSection s = sec.getConfigurationSection(name);
            if (s == null) continue;
            Portal p = new Portal(name, s.getString("world", "world"), s.getInt("min-x"), s.getInt("min-y"),
                    s.getInt("min-z"), s.getInt("max-x"), s.getInt("max-y"), s.getInt("max-z"));
            ConfigurationSection d = s.getConfigurationSection("dest");
            if (d != null) {
                p.destWorld = d.getString("world");
                p.destX = d.getDouble("x"); p.destY = d.getDouble("y"); p.destZ = d.getDouble("z");
                p.yaw = (float) d.getDouble("yaw"); p.pitch = (float) d.getDouble("pitch");
            }
            portals.put(name, p);
        }
    }

    public void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Portal p : portals.values()) {
            String b = "portals." + p.name;
            yaml.set(b + ".world", p.world);
            yaml.set(b + ".min-x", p.minX);
            yaml.set(b + ".min-y", p.minY);
            yaml.set(b + ".min-z", p.minZ);
            yaml.set(b + ".max-x", p.maxX);
            yaml.set(b + ".max-y", p.maxY);
            yaml.set(b + ".max-z", p.maxZ);
            if (p.destWorld != null) {
                yaml.set(b + ".dest.world", p.destWorld);
                yaml.set(b + ".dest.x", p.destX);
                yaml.set(b + ".dest.y", p.destY);
                yaml.set(b + ".dest.z", p.destZ);
                yaml.set(b + ".dest.yaw", p.yaw);
                yaml.set(b + ".dest.pitch", p.pitch);
            }
        }
        if (plugin.getCloudDataStore() != null) plugin.getCloudDataStore().putYaml("portals", yaml);
    }

    /** Read-only live view keyed by the stored (lowercased) name. */
    public Map<String, Portal> all() {
        return Collections.unmodifiableMap(portals);
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\u4e00-\\u9fa5]", "");
    }

    public void giveWand(Player player) {
        ItemStack rod = new ItemStack(Material.BLAZE_ROD, 1);
        ItemMeta meta = rod.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(MessageUtil.color(WAND_NAME));
            meta.setLore(List.of(MessageUtil.color("&7左键：角点1"), MessageUtil.color("&7右键：角点2")));
            rod.setItemMeta(meta);
        }
        player.getInventory().addItem(rod);
        MessageUtil.send(player, "&a已发放传送门选区棒。&e左键 &a角点1，&e右键 &a角点2，然后 /portal create <名称>。");
    }

    public boolean isWand(ItemStack stack) {
        if (stack == null || stack.getType() != Material.BLAZE_ROD) return false;
        ItemMeta meta = stack.getItemMeta();
        return meta != null && meta.hasDisplayName() && meta.getDisplayName().equals(MessageUtil.color(WAND_NAME));
    }

    public void setPos(Player player, Location loc, boolean first) {
        (first ? pos1 : pos2).put(player.getUniqueId(), loc.clone());
        MessageUtil.send(player, "&a角点" + (first ? 1 : 2) + " 已设 &f(" + loc.getBlockX() + ", " + loc.getBlockY()
                + ", " + loc.getBlockZ() + ")");
    }

    public void create(Player player, String name) {
        String k = key(name);
        if (k.isEmpty()) { MessageUtil.send(player, "&c名称无效。"); return; }
        if (portals.containsKey(k)) { MessageUtil.send(player, "&c传送门 &f" + k + " &c已存在。"); return; }
        Location a = pos1.get(player.getUniqueId());
        Location b = pos2.get(player.getUniqueId());
        if (a == null || b == null || a.getWorld() == null) {
            MessageUtil.send(player, "&c请先用选区棒左键、右键选好两个角点（/portal wand）。");
            return;
        }
        if (!a.getWorld().equals(b.getWorld())) { MessageUtil.send(player, "&c两个角点必须在同一世界。"); return; }
        Portal p = new Portal(k, a.getWorld().getName(), a.getBlockX(), a.getBlockY(), a.getBlockZ(),
                b.getBlockX(), b.getBlockY(), b.getBlockZ());
        portals.put(k, p);
        save();
        MessageUtil.send(player, "&a已创建传送门 &f" + k + " &7" + p.region() + "&a，再用 /portal dest " + k + " 设置目标。");
    }

    public void setDest(Player player, String name) {
        Portal p = portals.get(key(name));
        if (p == null) { MessageUtil.send(player, "&c没有传送门 &f" + name); return; }
        Location l = player.getLocation();
        p.destWorld = l.getWorld().getName();
        p.destX = l.getX(); p.destY = l.getY(); p.destZ = l.getZ(); p.yaw = l.getYaw(); p.pitch = l.getPitch();
        save();
        MessageUtil.send(player, "&a传送门 &f" + p.name + " &a的目标已设为 &f" + p.destText());
    }

    public void delete(Player player, String name) {
        if (portals.remove(key(name)) == null) { MessageUtil.send(player, "&c没有传送门 &f" + name); return; }
        save();
        MessageUtil.send(player, "&a已删除传送门 &f" + key(name));
    }

    public void list(Player player) {
        if (portals.isEmpty()) { MessageUtil.send(player, "&7还没有传送门。"); return; }
        MessageUtil.send(player, "&a传送门（" + portals.size() + "）：");
        for (Portal p : portals.values()) {
            MessageUtil.sendRaw(player, "&e" + p.name + " &7" + p.region() + " &f→ &7" + p.destText());
        }
    }

    public void info(Player player, String name) {
        Portal p = portals.get(key(name));
        if (p == null) { MessageUtil.send(player, "&c没有传送门 &f" + name); return; }
        MessageUtil.send(player, "&d传送门 &f" + p.name);
        MessageUtil.sendRaw(player, "&7入口：&f" + p.region());
        MessageUtil.sendRaw(player, "&7目标：&f" + p.destText());
    }

    /** First portal whose box holds the location, or null. */
    public Portal portalAt(Location loc) {
        for (Portal p : portals.values()) {
            if (p.contains(loc)) return p;
        }
        return null;
    }

    public void forget(UUID id) {
        pos1.remove(id);
        pos2.remove(id);
    }
}
