/*
 * Guards container blocks with per-player locks. An in-memory map from block-coordinate keys to
 * owner UUIDs is filled by load() at construction. lock and unlock change the map and write it
 * back to the plugin's cloud data store under "chestlocks". ownerOf is the single lookup that the
 * interact, break and item-move handlers all decide through. Each handler returns at once while
 * the "chestlock" module is inactive.
 */
package com.selmetix.utility;

import com.selmetix.SelmeTix;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.InventoryHolder;

public final class ChestLockManager implements Listener {
    private final SelmeTix plugin;
    /**
     * Keys have the form built by key(), "world;x;y;z"; values are owner UUIDs.
     */
    private final Map<String, UUID> locks = new ConcurrentHashMap<>();

    public ChestLockManager(SelmeTix plugin) {
        this.plugin = plugin;
        load();
    }

    public boolean enabled() {
        return plugin.moduleActive("chestlock");
    }

    public void load() {
        locks.clear();
        // With no cloud data store an empty configuration is read, so the map starts empty.
        YamlConfiguration yaml = plugin.getCloudDataStore() != null ? plugin.getCloudDataStore().getYaml("chestlocks") : new YamlConfiguration();
        for (String key : yaml.getKeys(false)) {
            try {
                // An entry whose value is not a valid UUID string is dropped by the catch instead
                // of aborting the load.
                locks.put(key, UUID.fromString(yaml.getString(key, "")));
            } catch (Exception ignored) {
            }
        }
    }

    public void save() {
        // A fresh configuration is built on every save so removed locks disappear from the stored
        // copy; without a data store nothing is written and locks live only in memory.
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<String, UUID> e : locks.entrySet()) {
            yaml.set(e.getKey(), e.getValue().toString());
        }
        if (plugin.getCloudDataStore() != null) {
            plugin.getCloudDataStore().putYaml("chestlocks", yaml);
        }
    }

    private String key(Location loc) {
        // Block coordinates are used, so every point inside a block maps to one key, e.g. block
        // 10, 64, -5 in world "world" gives "world;10;64;-5".
        return loc.getWorld().getName() + ";" + loc.getBlockX() + ";" + loc.getBlockY() + ";" + loc.getBlockZ();
    }

    /**
     * Returns the left half's location for a double chest, giving both halves one shared key; any
     * other block, including a single chest, returns its own location.
     */
    private Location primary(Block block) {
        if (block.getState() instanceof Chest chest) {
            InventoryHolder holder = chest.getInventory().getHolder();
            if (holder instanceof DoubleChest dc) {
                InventoryHolder left = dc.getLeftSide();
                if (left instanceof Chest lc) {
                    return lc.getLocation();
                }
            }
        }
        return block.getLocation();
    }

    /**
     * Tries the primary key, then the block's own key, then same-type north, south, east and west
     * neighbours, returning null if none match; e.g. a chest placed east of a locked chest reports
     * that chest's owner without an entry of its own.
     */
    public UUID ownerOf(Block block) {
        UUID o = locks.get(key(primary(block)));
        if (o != null) return o;
        o = locks.get(key(block.getLocation()));
        if (o != null) return o;
        // 检查相邻的同类方块是否已上锁
        for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            Block rel = block.getRelative(face);
            if (rel.getType() == block.getType()) {
                UUID other = locks.get(key(rel.getLocation()));
                if (other != null) return other;
            }
        }
        return null;
    }

    public boolean isLockable(Material type) {
        String n = type.name().toUpperCase(Locale.ROOT);
        // Any name containing CHEST, BARREL or SHULKER matches, which takes in trapped chests,
        // ender chests and every shulker box colour, plus six exact furnace, hopper, dropper and
        // dispenser names.
        return n.contains("CHEST") || n.contains("BARREL") || n.contains("SHULKER") || n.equals("FURNACE")
                || n.equals("BLAST_FURNACE") || n.equals("SMOKER") || n.equals("HOPPER") || n.equals("DROPPER")
                || n.equals("DISPENSER");
    }

    /**
     * Returns null on success, an empty string while the module is off, otherwise a message for
     * the player; the owner or a server admin may re-lock, which overwrites the stored owner.
     */
    public String lock(Player player, Block block) {
        if (!enabled()) return "";
        if (!isLockable(block.getType())) return "只能锁定箱子/木桶等容器";
        Location loc = primary(block);
        UUID existing = ownerOf(block);
        if (existing != null && !existing.equals(player.getUniqueId()) && !AdminAccess.isServerAdmin(player)) {
            return "已被他人上锁";
        }
        // Stored under the primary location, so locking either half of a double chest records the
        // left half.
        locks.put(key(loc), player.getUniqueId());
        save();
        return null;
    }

    /**
     * Uses the same return convention as lock; a server admin may remove anyone's lock.
     */
    public String unlock(Player player, Block block) {
        if (!enabled()) return "";
        UUID existing = ownerOf(block);
        if (existing == null) return "此容器未上锁";
        if (!existing.equals(player.getUniqueId()) && !AdminAccess.isServerAdmin(player)) {
            return "不是你的锁";
        }
        // Removes the primary key, the block's own key and every same-type horizontal neighbour,
        // matching the lookup in ownerOf.
        locks.remove(key(primary(block)));
        locks.remove(key(block.getLocation()));
        for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            Block rel = block.getRelative(face);
            if (rel.getType() == block.getType()) locks.remove(key(rel.getLocation()));
        }
        save();
        return null;
    }

    private boolean canAccess(Player player, Block block) {
        UUID owner = ownerOf(block);
        if (owner == null) return true;
        if (owner.equals(player.getUniqueId())) return true;
        // The bypass permission is honoured here, so it grants opening and breaking.
        return AdminAccess.isServerAdmin(player) || player.hasPermission("selmetix.lock.bypass");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) {
        if (!enabled() || e.getClickedBlock() == null) return;
        Block b = e.getClickedBlock();
        if (!isLockable(b.getType())) return;
        // Both left and right clicks on a locked block are cancelled for anyone without access.
        if (!canAccess(e.getPlayer(), b)) {
            e.setCancelled(true);
            MessageUtil.send(e.getPlayer(), "&c此容器已上锁。");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (!enabled() || !isLockable(e.getBlock().getType())) return;
        UUID owner = ownerOf(e.getBlock());
        if (owner == null) return;
        if (!canAccess(e.getPlayer(), e.getBlock())) {
            e.setCancelled(true);
            MessageUtil.send(e.getPlayer(), "&c无法破坏已上锁的容器。");
            return;
        }
        // The primary key and the block's own key are removed; a surviving half of a double chest
        // keeps the lock.
        Block b = e.getBlock();
        locks.remove(key(primary(b)));
        locks.remove(key(b.getLocation()));
        // The block is still in place while the event runs, so its holder still reports a double
        // chest; e.g. breaking the left half removes the left key and then writes the right half's
        // key.
        if (b.getState() instanceof Chest chest && chest.getInventory().getHolder() instanceof DoubleChest dc) {
            for (InventoryHolder side : new InventoryHolder[]{dc.getLeftSide(), dc.getRightSide()}) {
                if (side instanceof Chest c && !c.getBlock().equals(b)) locks.put(key(c.getLocation()), owner);
            }
        }
        save();
    }

    @EventHandler(ignoreCancelled = true)
    public void onHopper(InventoryMoveItemEvent e) {
        if (!enabled()) return;
        InventoryHolder src = e.getSource().getHolder();
        InventoryHolder dest = e.getDestination().getHolder();
        // The move is cancelled if either side is locked, whoever owns the lock.
        if (blockedHolder(src) || blockedHolder(dest)) {
            e.setCancelled(true);
        }
    }

    private boolean blockedHolder(InventoryHolder holder) {
        // Chest is tested before BlockState because a Chest is also a BlockState. A DoubleChest is
        // not, so it is resolved through its left half. Other holders that are not block states
        // return false.
        if (holder instanceof Chest chest) {
            return ownerOf(chest.getBlock()) != null;
        }
        if (holder instanceof DoubleChest dc) {
            InventoryHolder left = dc.getLeftSide();
            if (left instanceof Chest c) return ownerOf(c.getBlock()) != null;
        }
        if (holder instanceof BlockState bs) {
            return ownerOf(bs.getBlock()) != null;
        }
        return false;
    }

    public String ownerName(UUID id) {
        if (id == null) return "?";
        OfflinePlayer offline = Bukkit.getOfflinePlayer(id);
        // Falls back to the first eight characters of the UUID string when the server knows no
        // name.
        return offline.getName() != null ? offline.getName() : id.toString().substring(0, 8);
    }
}
