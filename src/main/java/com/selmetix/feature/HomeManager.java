package com.selmetix.feature;

import com.selmetix.SelmeTix;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** 家园管理 */
public final class HomeManager {

    /**
     * Homes per player UUID, keyed by lowercased name; save writes back this map and the homes set
     * aside in unloaded worlds.
     */
    private final SelmeTix plugin;
    private final Map<UUID, Map<String, Location>> homes = new HashMap<>();
    /** Homes in worlds not loaded when load ran, by "uuid.name", written back as they were on save. */
    private final Map<String, ConfigurationSection> unloaded = new HashMap<>();

    public HomeManager(SelmeTix plugin) {
        this.plugin = plugin;
        load();
    }

    public boolean enabled() {
        return plugin.moduleActive("homes");
    }

    public int maxHomes() {
        return plugin.getConfig().getInt("modules.homes.max-homes", 3);
    }

    public int warmup() {
        return plugin.getConfig().getInt("modules.homes.warmup-seconds", 3);
    }

    public void load() {
        // Reload replaces all in-memory homes. Without a cloud data store this leaves every player
        // with none.
        homes.clear();
        unloaded.clear();
        YamlConfiguration yaml = plugin.getCloudDataStore() != null
                ? plugin.getCloudDataStore().getYaml("homes") : new YamlConfiguration();
        // Top-level keys are player UUIDs. A key that does not parse is skipped by the catch
        // below.
        for (String uid : yaml.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uid);
                ConfigurationSection sec = yaml.getConfigurationSection(uid);
                if (sec == null) continue;
                Map<String, Location> map = new HashMap<>();
                for (String name : sec.getKeys(false)) {
                    ConfigurationSection h = sec.getConfigurationSection(name);
                    if (h == null) continue;
                    // Homes in worlds that are not loaded are set aside, so the next save() keeps
                    // them in the store.
                    World w = Bukkit.getWorld(h.getString("world", "world"));
                    if (w == null) { unloaded.put(uid + "." + name.toLowerCase(), h); continue; }
                    // Stored names are only lowercased here, not filtered like normalize().
                    map.put(name.toLowerCase(), new Location(w,
                            h.getDouble("x"), h.getDouble("y"), h.getDouble("z"),
                            (float) h.getDouble("yaw"), (float) h.getDouble("pitch")));
                }
                homes.put(uuid, map);
            } catch (Exception ignored) { }
        }
    }

    /**
     * Rebuilds the whole document from memory each time, plus the homes set aside in unloaded
     * worlds that no home of the same name replaced. Nothing is persisted without a cloud data
     * store.
     */
    public void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<UUID, Map<String, Location>> e : homes.entrySet()) {
            for (Map.Entry<String, Location> h : e.getValue().entrySet()) {
                Location loc = h.getValue();
                if (loc.getWorld() == null) continue;
                String base = e.getKey() + "." + h.getKey();
                yaml.set(base + ".world", loc.getWorld().getName());
                yaml.set(base + ".x", loc.getX());
                yaml.set(base + ".y", loc.getY());
                yaml.set(base + ".z", loc.getZ());
                yaml.set(base + ".yaw", loc.getYaw());
                yaml.set(base + ".pitch", loc.getPitch());
            }
        }
        unloaded.forEach((path, h) -> { if (!yaml.contains(path)) yaml.set(path, h); });
        if (plugin.getCloudDataStore() != null) plugin.getCloudDataStore().putYaml("homes", yaml);
    }

    public Map<String, Location> list(UUID uuid) {
        return Collections.unmodifiableMap(homes.getOrDefault(uuid, Map.of()));
    }

    /** @return null 成功，否则错误消息 */
    public String setHome(Player player, String name) {
        // The empty string is non-null, so callers see a failure, but with no message.
        if (!enabled()) return "";
        name = normalize(name);
        if (name.isEmpty()) return "名称无效";
        Map<String, Location> map = homes.computeIfAbsent(player.getUniqueId(), u -> new HashMap<>());
        // Overwriting an existing name is allowed at the limit, and the unlimited permission skips
        // the limit check.
        if (!map.containsKey(name) && map.size() >= maxHomes()
                && !player.hasPermission("selmetix.home.unlimited")) {
            return "家园数量已达上限 " + maxHomes();
        }
        // A clone keeps the saved spot fixed while the player moves on.
        map.put(name, player.getLocation().clone());
        save();
        return null;
    }

    public String delHome(Player player, String name) {
        if (!enabled()) return "";
        name = normalize(name);
        Map<String, Location> map = homes.get(player.getUniqueId());
        if (map == null || map.remove(name) == null) {
            return "没有名为 " + name + " 的家园";
        }
        save();
        return null;
    }

    public Location getHome(UUID uuid, String name) {
        Map<String, Location> map = homes.get(uuid);
        if (map == null) return null;
        return map.get(normalize(name));
    }

    public Set<String> names(UUID uuid) {
        return list(uuid).keySet();
    }

    private static String normalize(String name) {
        // Null or blank becomes "home". Otherwise keeps only a-z, 0-9, _ and common CJK
        // ideographs, e.g. "My Base!" becomes "mybase"; a name with none of them becomes empty.
        if (name == null || name.isBlank()) return "home";
        return name.toLowerCase().replaceAll("[^a-z0-9_\\u4e00-\\u9fa5]", "");
    }
}
