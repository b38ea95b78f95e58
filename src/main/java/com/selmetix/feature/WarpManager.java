/*
 * Holds the public warps in memory, keyed by lowercased name, and loads them from the cloud data
 * store's "warps" document, under a "warps" section with world, x, y, z, yaw and pitch for each
 * entry. The constructor loads once. After that, set and delete change the map and call save,
 * which rewrites the whole document. Warps whose world is not loaded at load time are kept aside
 * and written back unchanged.
 */
package com.selmetix.feature;

import com.selmetix.SelmeTix;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * 公共传送点。
 */
public final class WarpManager {

    private final SelmeTix plugin;
    private final Map<String, Location> warps = new HashMap<>();
    /** Warps in worlds not loaded when load ran, by "warps.name", written back as they were on save. */
    private final Map<String, ConfigurationSection> unloaded = new HashMap<>();

    public WarpManager(SelmeTix plugin) {
        this.plugin = plugin;
        load();
    }

    public boolean enabled() {
        return plugin.moduleActive("warps");
    }

    public int maxWarps() {
        return plugin.getConfig().getInt("modules.warps.max-warps", 20);
    }

    public void load() {
        warps.clear();
        unloaded.clear();
        // Without a cloud data store an empty document is used, so no warps load and save writes
        // nothing.
        YamlConfiguration yaml = plugin.getCloudDataStore() != null
                ? plugin.getCloudDataStore().getYaml("warps") : new YamlConfiguration();
        ConfigurationSection sec = yaml.getConfigurationSection("warps");
        if (sec == null) return;
        for (String name : sec.getKeys(false)) {
            ConfigurationSection s = sec.getConfigurationSection(name);
            if (s == null) continue;
            // An entry with no world key is looked up in a world named "world".
            World w = Bukkit.getWorld(s.getString("world", "world"));
            // Warps in unloaded worlds are set aside, and the next save() keeps them in the store.
            if (w == null) { unloaded.put("warps." + name.toLowerCase(Locale.ROOT), s); continue; }
            // Yaw and pitch are read as doubles and narrowed to float for Location.
            warps.put(name.toLowerCase(Locale.ROOT), new Location(w,
                    s.getDouble("x"), s.getDouble("y"), s.getDouble("z"),
                    (float) s.getDouble("yaw"), (float) s.getDouble("pitch")));
        }
    }

    public void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<String, Location> e : warps.entrySet()) {
            Location loc = e.getValue();
            if (loc.getWorld() == null) continue;
            String b = "warps." + e.getKey();
            yaml.set(b + ".world", loc.getWorld().getName());
            yaml.set(b + ".x", loc.getX());
            yaml.set(b + ".y", loc.getY());
            yaml.set(b + ".z", loc.getZ());
            yaml.set(b + ".yaw", loc.getYaw());
            yaml.set(b + ".pitch", loc.getPitch());
        }
        // A set-aside entry is written only if no loaded warp already wrote the same path, so a
        // new warp with that name replaces it.
        unloaded.forEach((path, sec) -> { if (!yaml.contains(path)) yaml.set(path, sec); });
        if (plugin.getCloudDataStore() != null) plugin.getCloudDataStore().putYaml("warps", yaml);
    }

    public Set<String> names() {
        return Collections.unmodifiableSet(warps.keySet());
    }

    public Location get(String name) {
        // Only lowercases the name; unlike set, it does not strip other characters, so "My-Shop"
        // looks up "my-shop", not "myshop".
        return warps.get(name.toLowerCase(Locale.ROOT));
    }

    /** @return null 成功 */
    public String set(String name, Location loc) {
        if (!enabled()) return "";
        // Keeps a-z, 0-9, underscore and common CJK ideographs, e.g. "Spawn-1" becomes "spawn1".
        name = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\u4e00-\\u9fa5]", "");
        if (name.isEmpty()) return "名称无效";
        // Replacing an existing name is allowed even at the limit. With the default max of 20, a
        // 21st new name is refused.
        if (!warps.containsKey(name) && warps.size() >= maxWarps()) {
            return "传送点数量已达上限 " + maxWarps();
        }
        // The stored copy does not change if the caller later changes its Location.
        warps.put(name, loc.clone());
        save();
        return null;
    }

    public boolean delete(String name) {
        // Lookup is by lowercased name, and the store is rewritten only when something was
        // removed.
        boolean ok = warps.remove(name.toLowerCase(Locale.ROOT)) != null;
        if (ok) save();
        return ok;
    }
}
