/*
 * Keeps one virtual inventory per player, keyed by UUID in a cache that is read from the cloud
 * store's "backpacks" YAML at construction and written back whole by save. openAs fits the stored
 * array to the configured size and hands out one shared Inventory per owner, so several viewers
 * edit the same contents; viewing maps each viewer to the owner they opened. On close, the
 * contents go back into the cache, the shared inventory is dropped once nobody views that owner,
 * and everything is saved. Without a cloud store, loading starts empty and saving writes nothing.
 */
package com.selmetix.addon;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** 虚拟背包：每个玩家一份独立三行（或配置）库存，于菜单打开，关闭即保存 */
public final class BackpackService implements Listener {
    public static final String TITLE = MessageUtil.color("&8背包");

    private final SelmeTix plugin;
    private final Map<UUID, ItemStack[]> cache = new HashMap<>();
    /**
     * Viewer UUID to owner UUID. It is set by openAs and removed by onClose.
     */
    private final Map<UUID, UUID> viewing = new HashMap<>();
    /**
     * Owner UUID to the pack inventory while anyone has it open, so every viewer edits the same one.
     */
    private final Map<UUID, Inventory> openPacks = new HashMap<>();

    public BackpackService(SelmeTix plugin) {
        this.plugin = plugin;
        load();
    }

    public boolean enabled() { return plugin.moduleActive("backpack"); }
    /**
     * Clamped to 1..6 rows with a default of 3, giving 9 to 54 slots; a configured 10 gives 6.
     */
    public int rows() { return Math.max(1, Math.min(6, plugin.getConfig().getInt("modules.backpack.rows", 3))); }

    private void load() {
        YamlConfiguration y = plugin.getCloudDataStore() != null ? plugin.getCloudDataStore().getYaml("backpacks") : new YamlConfiguration();
        if (y.getConfigurationSection("players") == null) return;
        for (String key : y.getConfigurationSection("players").getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                List<?> raw = y.getList("players." + key);
                if (raw == null) continue;
                // Sized by the current row count, so stored slots past it are dropped: a 36-entry
                // list read with 3 rows keeps only the first 27.
                ItemStack[] items = new ItemStack[rows() * 9];
                for (int i = 0; i < raw.size() && i < items.length; i++) {
                    Object o = raw.get(i);
                    if (o instanceof ItemStack s) items[i] = s;
                    else if (o instanceof Map<?, ?> map) {
                        // A map that cannot be deserialized leaves its slot empty instead of
                        // skipping the whole player.
                        try { items[i] = ItemStack.deserialize((Map<String, Object>) map); } catch (Exception ignored) {}
                    }
                }
                cache.put(id, items);
            } catch (Exception ignored) {}
        }
    }

    public void save() {
        // A pack still open, as at shutdown when no close event comes, is saved as it stands.
        openPacks.forEach((id, inv) -> cache.put(id, inv.getContents()));
        YamlConfiguration y = new YamlConfiguration();
        for (Map.Entry<UUID, ItemStack[]> e : cache.entrySet()) {
            List<Map<String, Object>> list = new ArrayList<>();
            // Empty slots are written as null so that every item keeps its slot index on reload.
            for (ItemStack s : e.getValue()) list.add((s == null || s.getType() == Material.AIR) ? null : s.serialize());
            y.set("players." + e.getKey(), list);
        }
        if (plugin.getCloudDataStore() != null) plugin.getCloudDataStore().putYaml("backpacks", y);
    }

    public void open(Player p) { openAs(p, p); }

    public void openAs(Player viewer, Player owner) {
        if (!enabled()) return;
        ItemStack[] stored = cache.computeIfAbsent(owner.getUniqueId(), k -> new ItemStack[rows() * 9]);
        // The array is fitted to the current size: 27 slots with rows set to 2 keep the first 18,
        // and with rows set to 4 they gain 9 empty slots at the end.
        if (stored.length != rows() * 9) {
            ItemStack[] resized = new ItemStack[rows() * 9];
            System.arraycopy(stored, 0, resized, 0, Math.min(stored.length, resized.length));
            stored = resized; cache.put(owner.getUniqueId(), stored);
        }
        String title = owner.equals(viewer) ? TITLE : MessageUtil.color("&8背包 · " + owner.getName());
        // A pack that is already open is reused as it stands, including the holder and title
        // chosen by whoever opened it first.
        Inventory inv = openPacks.get(owner.getUniqueId());
        if (inv == null) {
            inv = Bukkit.createInventory(viewer, rows() * 9, title);
            // A copy is used, so the cache changes only when the pack is closed or saved.
            inv.setContents(stored.clone());
            openPacks.put(owner.getUniqueId(), inv);
        }
        // Recorded after opening, so closing what the viewer had open cannot take this record.
        viewer.openInventory(inv);
        viewing.put(viewer.getUniqueId(), owner.getUniqueId());
    }

    public void clear(Player owner) {
        // The new empty array is saved at once, not only on the next close.
        cache.put(owner.getUniqueId(), new ItemStack[rows() * 9]);
        save();
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player p)) return;
        String title = e.getView() == null ? null : e.getView().getTitle();
        if (title == null) return;
        // The record is removed first. Without one, only a close whose title is exactly TITLE
        // counts as the player's own pack.
        UUID ownerId = viewing.remove(p.getUniqueId());
        if (ownerId == null) {
            if (!title.equals(TITLE)) return;
            ownerId = p.getUniqueId();
        } else {
            // 有查看记录时不论标题均保存
            String expect = MessageUtil.color("&8背包 · ");
            if (!title.equals(TITLE) && !title.startsWith(expect) && !title.contains("背包")) {}
        }
        cache.put(ownerId, e.getInventory().getContents());
        // The shared inventory stays while another viewer of the same owner is still recorded.
        if (!viewing.containsValue(ownerId)) openPacks.remove(ownerId);
        // Every close of a pack writes all packs to the store.
        save();
    }
}
