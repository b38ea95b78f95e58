package com.selmetix.survival;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Puts a dead player's drops into chests at the death spot (stacked upward when one is not
 * enough). Only the owner may open or break them; after modules.deathchest.expire-seconds the
 * chest is removed and what is left in it drops on the ground. The items live in the chest blocks
 * themselves and owner and expiry (wall-clock) in the "deathchests" document, so a stop or restart
 * loses nothing.
 */
public final class DeathChestListener implements Listener {
    private final SelmeTix plugin;
    /** Keys are "world;x;y;z". */
    private final Map<String, Entry> chests = new ConcurrentHashMap<>();

    private record Entry(UUID owner, long expireAt) {}

    public DeathChestListener(SelmeTix plugin) {
        this.plugin = plugin;
        YamlConfiguration yaml = plugin.getCloudDataStore() != null ? plugin.getCloudDataStore().getYaml("deathchests") : new YamlConfiguration();
        for (String key : yaml.getKeys(false)) {
            ConfigurationSection sec = yaml.getConfigurationSection(key);
            if (sec == null) continue;
            try {
                chests.put(key, new Entry(UUID.fromString(sec.getString("owner", "")), sec.getLong("expire")));
            } catch (Exception ignored) {
            }
        }
        Bukkit.getScheduler().runTaskTimer(plugin, this::expire, 20L, 20L);
    }

    private void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<String, Entry> e : chests.entrySet()) {
            yaml.set(e.getKey() + ".owner", e.getValue().owner().toString());
            yaml.set(e.getKey() + ".expire", e.getValue().expireAt());
        }
        if (plugin.getCloudDataStore() != null) plugin.getCloudDataStore().putYaml("deathchests", yaml);
    }

    private static String key(Block b) {
        return b.getWorld().getName() + ";" + b.getX() + ";" + b.getY() + ";" + b.getZ();
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent e) {
        if (!plugin.moduleActive("deathchest") || e.getKeepInventory() || e.getDrops().isEmpty()) return;
        Player p = e.getEntity();
        World w = p.getWorld();
        // A death below the world (the void) has no spot for a chest.
        if (p.getLocation().getBlockY() < w.getMinHeight()) return;
        int seconds = plugin.getConfig().getInt("modules.deathchest.expire-seconds", 300);
        long expireAt = System.currentTimeMillis() + seconds * 1000L;
        List<ItemStack> items = new ArrayList<>(e.getDrops());
        int x = p.getLocation().getBlockX(), z = p.getLocation().getBlockZ();
        Block first = null;
        for (int y = p.getLocation().getBlockY(); !items.isEmpty() && y < w.getMaxHeight(); y++) {
            Block b = w.getBlockAt(x, y, z);
            if (!b.getType().isAir()) continue;
            b.setType(Material.CHEST);
            if (!(b.getState() instanceof Chest chest)) break;
            items = new ArrayList<>(chest.getInventory().addItem(items.toArray(new ItemStack[0])).values());
            chests.put(key(b), new Entry(p.getUniqueId(), expireAt));
            if (first == null) first = b;
        }
        if (first == null) return;
        // Whatever found no chest (top of the world) still drops normally.
        e.getDrops().clear();
        e.getDrops().addAll(items);
        save();
        MessageUtil.send(p, "&e你的物品已存入死亡箱 &f(" + x + ", " + first.getY() + ", " + z + ")&e，&c" + seconds + " &e秒后消失。");
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null) return;
        Entry en = chests.get(key(e.getClickedBlock()));
        if (en == null || en.owner().equals(e.getPlayer().getUniqueId())) return;
        e.setCancelled(true);
        MessageUtil.send(e.getPlayer(), "&c这是别人的死亡箱。");
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        String k = key(e.getBlock());
        Entry en = chests.get(k);
        if (en == null) return;
        e.setCancelled(true);
        if (!en.owner().equals(e.getPlayer().getUniqueId())) {
            MessageUtil.send(e.getPlayer(), "&c这是别人的死亡箱。");
            return;
        }
        remove(k, e.getBlock());
        save();
    }

    private void expire() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (Map.Entry<String, Entry> e : chests.entrySet()) {
            if (e.getValue().expireAt() > now) continue;
            String[] p = e.getKey().split(";");
            World w = Bukkit.getWorld(p[0]);
            // Entries of an unloaded world wait until it is loaded.
            if (w == null) continue;
            remove(e.getKey(), w.getBlockAt(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])));
            changed = true;
        }
        if (changed) save();
    }

    /** Drops what is left and clears the chest; a block that is no longer a chest is left alone. */
    private void remove(String key, Block b) {
        chests.remove(key);
        if (!(b.getState() instanceof Chest chest)) return;
        for (ItemStack it : chest.getInventory().getContents()) {
            if (it != null && !it.getType().isAir()) b.getWorld().dropItemNaturally(b.getLocation(), it);
        }
        chest.getInventory().clear();
        b.setType(Material.AIR);
    }
}
