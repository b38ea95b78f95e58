/*
 * Keeps the jailed players and one jail location, persisted together in the cloud data store's
 * "jails" YAML. jail teleports a player to the jail and records where they stood. unjail removes
 * the record and sends an online player back to that spot, or to their world's spawn if the spot
 * cannot be used. A one-second timer and isJailed both release online players whose timed sentence
 * has passed. Offline players keep their record until they are seen online. onJoin re-sends a
 * still-jailed player to the jail shortly after they join.
 */
package com.selmetix.moderation;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class JailManager {

    /**
     * releaseAt is 0 for a permanent sentence, otherwise an epoch millisecond; returnLoc is null
     * when its world was not loaded.
     */
    public record JailRecord(UUID uuid, long releaseAt, String reason, Location returnLoc) {}

    private final SelmeTix plugin;
    private final Map<UUID, JailRecord> jailed = new ConcurrentHashMap<>();
    private Location jailLoc;

    public JailManager(SelmeTix plugin) {
        this.plugin = plugin;
        load();
        // Started after load so the first tick sees stored records; runs every 20 ticks.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tickReleases, 20L, 20L);
    }

    public boolean enabled() {
        return plugin.moduleActive("jail");
    }

    public void load() {
        jailed.clear();
        jailLoc = null;
        YamlConfiguration yaml = plugin.getCloudDataStore() != null ? plugin.getCloudDataStore().getYaml("jails") : new YamlConfiguration();
        ConfigurationSection loc = yaml.getConfigurationSection("location");
        if (loc != null) {
            // The jail location is restored only if its world is loaded now; otherwise it stays
            // null and jail refuses until it is set again.
            World w = Bukkit.getWorld(loc.getString("world", ""));
            if (w != null) {
                jailLoc = new Location(w, loc.getDouble("x"), loc.getDouble("y"), loc.getDouble("z"),
                        (float) loc.getDouble("yaw"), (float) loc.getDouble("pitch"));
            }
        }
        ConfigurationSection players = yaml.getConfigurationSection("players");
        if (players != null) {
            for (String key : players.getKeys(false)) {
                // Entries with a non-UUID key or another read failure are skipped silently.
                try {
                    UUID id = UUID.fromString(key);
                    ConfigurationSection s = players.getConfigurationSection(key);
                    if (s == null) {
                        continue;
                    }
                    long release = s.getLong("release", 0L);
                    String reason = s.getString("reason", "违规");
                    Location ret = null;
                    // A return point whose world is missing is dropped, and unjail then falls back
                    // to spawn.
                    if (s.contains("return.world")) {
                        World rw = Bukkit.getWorld(s.getString("return.world", ""));
                        if (rw != null) {
                            ret = new Location(rw, s.getDouble("return.x"), s.getDouble("return.y"),
                                    s.getDouble("return.z"), (float) s.getDouble("return.yaw"),
                                    (float) s.getDouble("return.pitch"));
                        }
                    }
                    jailed.put(id, new JailRecord(id, release, reason, ret));
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Rewrites the whole document, so every record in memory replaces what was stored.
     */
    public void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        if (jailLoc != null && jailLoc.getWorld() != null) {
            yaml.set("location.world", jailLoc.getWorld().getName());
            yaml.set("location.x", jailLoc.getX());
            yaml.set("location.y", jailLoc.getY());
            yaml.set("location.z", jailLoc.getZ());
            yaml.set("location.yaw", jailLoc.getYaw());
            yaml.set("location.pitch", jailLoc.getPitch());
        }
        for (var e : jailed.entrySet()) {
            String p = "players." + e.getKey();
            JailRecord r = e.getValue();
            yaml.set(p + ".release", r.releaseAt());
            yaml.set(p + ".reason", r.reason());
            if (r.returnLoc() != null && r.returnLoc().getWorld() != null) {
                yaml.set(p + ".return.world", r.returnLoc().getWorld().getName());
                yaml.set(p + ".return.x", r.returnLoc().getX());
                yaml.set(p + ".return.y", r.returnLoc().getY());
                yaml.set(p + ".return.z", r.returnLoc().getZ());
                yaml.set(p + ".return.yaw", r.returnLoc().getYaw());
                yaml.set(p + ".return.pitch", r.returnLoc().getPitch());
            }
        }
        if (plugin.getCloudDataStore() != null) {
            plugin.getCloudDataStore().putYaml("jails", yaml);
        }
    }

    public void setJailLocation(Location loc) {
        // Stores a copy so later changes to the caller's Location do not move the jail.
        this.jailLoc = loc.clone();
        save();
    }

    public Location getJailLocation() {
        return jailLoc == null ? null : jailLoc.clone();
    }

    public boolean isJailed(UUID id) {
        JailRecord r = jailed.get(id);
        if (r == null) {
            return false;
        }
        // A timed sentence that has passed is released here for an online player, with the notice,
        // even if the timer has not reached it yet.
        if (r.releaseAt() > 0 && System.currentTimeMillis() >= r.releaseAt()) {
            // An offline player's record is kept while false is returned; the release happens once
            // they are online.
            if (Bukkit.getPlayer(id) != null) {
                unjail(id, true);
            }
            return false;
        }
        return true;
    }

    public JailRecord get(UUID id) {
        return jailed.get(id);
    }

    /**
     * Returns "" when the module is off, a message when no jail location is set, and null on
     * success.
     */
    public String jail(Player target, long seconds, String reason) {
        if (!enabled()) {
            return "";
        }
        if (jailLoc == null || jailLoc.getWorld() == null) {
            return "请先用 /setjail 设置监狱位置";
        }
        // For example, 300 seconds becomes now + 300,000 ms; zero or negative seconds is
        // permanent.
        long release = seconds <= 0 ? 0L : System.currentTimeMillis() + seconds * 1000L;
        JailRecord prev = jailed.get(target.getUniqueId());
        // Re-jailing keeps the original return point instead of recording the jail cell as the
        // place to return to.
        Location ret = prev != null && prev.returnLoc() != null ? prev.returnLoc() : target.getLocation().clone();
        jailed.put(target.getUniqueId(), new JailRecord(target.getUniqueId(), release, reason, ret));
        target.teleport(jailLoc);
        save();
        // The time text becomes "300 秒" for 300 seconds, or "永久" for a permanent sentence.
        String time = seconds <= 0 ? "永久" : seconds + " 秒";
        String tpl = plugin.getConfig().getString("modules.jail.message", "&c你已被关进监狱（{time}）：&f{reason}");
        MessageUtil.send(target, tpl.replace("{time}", time).replace("{reason}", reason));
        return null;
    }

    public boolean unjail(UUID id, boolean notify) {
        JailRecord r = jailed.remove(id);
        if (r == null) {
            return false;
        }
        // Saved before teleporting, so the stored record is gone even if the player is offline.
        save();
        Player p = Bukkit.getPlayer(id);
        if (p != null) {
            if (r.returnLoc() != null && r.returnLoc().getWorld() != null) {
                p.teleport(r.returnLoc());
            } else if (p.getWorld().getSpawnLocation() != null) {
                p.teleport(p.getWorld().getSpawnLocation());
            }
            if (notify) {
                MessageUtil.send(p, plugin.getConfig().getString("modules.jail.release-message", "&a你已出狱。"));
            }
        }
        return true;
    }

    private void tickReleases() {
        if (!enabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Iterates over a snapshot of the keys because unjail removes entries during the loop.
        for (UUID id : jailed.keySet().toArray(new UUID[0])) {
            JailRecord r = jailed.get(id);
            // Offline players are skipped and keep their record.
            if (r != null && r.releaseAt() > 0 && now >= r.releaseAt() && Bukkit.getPlayer(id) != null) {
                unjail(id, true);
            }
        }
    }

    public void onJoin(Player player) {
        // isJailed may already release an expired sentence here, which then ends this method.
        if (!enabled() || !isJailed(player.getUniqueId())) {
            return;
        }
        if (jailLoc == null || jailLoc.getWorld() == null) {
            return;
        }
        // After a 10-tick delay the state is checked again, since the player may have left or been
        // released in the meantime.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline() && isJailed(player.getUniqueId())) {
                player.teleport(jailLoc);
                JailRecord r = get(player.getUniqueId());
                // The reason text is left empty if the record has disappeared.
                MessageUtil.send(player, "&c你仍在监狱中：" + (r == null ? "" : r.reason()));
            }
        }, 10L);
    }
}
