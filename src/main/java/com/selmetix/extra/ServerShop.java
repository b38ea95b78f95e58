/*
 * Shows a 54-slot chest menu of the items configured under "modules.servershop.items", or a
 * built-in list, and handles clicks inside it. A left click buys one configured bundle and a right
 * click sells one bundle back. The menu is recognized by its title text, and a clicked item is
 * matched to a shop entry by material alone, with the item list reloaded from config on each
 * click. A buy or sell price below zero turns that action off.
 */
package com.selmetix.extra;

import com.selmetix.SelmeTix;
import com.selmetix.economy.EconomyService;
import com.selmetix.util.MaterialNames;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ServerShop implements Listener {

    private final SelmeTix plugin;

    public ServerShop(SelmeTix plugin) {
        this.plugin = plugin;
    }

    public void open(Player p) {
        if (!plugin.moduleActive("servershop")) return;
        Inventory inv = Bukkit.createInventory(null, 54, MessageUtil.color("&8服务器商店"));
        List<ShopItem> items = loadItems();
        int slot = 0;
        for (ShopItem it : items) {
            // Entries beyond the 54 slots are not shown.
            if (slot >= 54) break;
            // Only the displayed icon is clamped to 1..64; the configured amount itself is not
            // changed.
            ItemStack stack = new ItemStack(it.mat, Math.min(64, Math.max(1, it.amount)));
            ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(MessageUtil.color("&e" + it.mat.name()));
                List<String> lore = new ArrayList<>();
                // Lore lines appear only for the actions that are enabled.
                if (it.buy >= 0) lore.add(MessageUtil.color("&a左键购买 &f" + it.buy));
                if (it.sell >= 0) lore.add(MessageUtil.color("&c右键回收 &f" + it.sell));
                meta.setLore(lore);
                stack.setItemMeta(meta);
            }
            inv.setItem(slot++, stack);
        }
        p.openInventory(inv);
    }

    private List<ShopItem> loadItems() {
        List<ShopItem> list = new ArrayList<>();
        // Each key is a material name; amount defaults to 1, and buy and sell default to -1, which
        // turns them off. Keys that do not resolve are skipped.
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("modules.servershop.items");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                Material mat = com.selmetix.util.MaterialNames.resolve(key);
                if (mat == null) continue;
                list.add(new ShopItem(mat,
                        sec.getInt(key + ".amount", 1),
                        sec.getDouble(key + ".buy", -1),
                        sec.getDouble(key + ".sell", -1)));
            }
        }
        // The built-in list is used only when no configured key resolved to a material.
        if (list.isEmpty()) {
            list.add(new ShopItem(Material.BREAD, 16, 20, 5));
            list.add(new ShopItem(Material.IRON_INGOT, 1, 50, 15));
            list.add(new ShopItem(Material.GOLD_INGOT, 1, 80, 25));
            list.add(new ShopItem(Material.DIAMOND, 1, 200, 80));
            list.add(new ShopItem(Material.OAK_LOG, 16, 30, 8));
            list.add(new ShopItem(Material.COBBLESTONE, 64, 10, 1));
        }
        return list;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // The title check is a substring match on the shop name.
        if (e.getView().getTitle() == null || !e.getView().getTitle().contains("服务器商店")) return;
        // Cancelled before the other checks so items cannot be moved out of the menu. Only clicks
        // in the shop's own slots buy or sell.
        e.setCancelled(true);
        // Clicks in the player's own inventory are cancelled but otherwise ignored.
        if (e.getClickedInventory() != e.getView().getTopInventory()) return;
        if (!plugin.moduleActive("servershop")) return;
        ItemStack cur = e.getCurrentItem();
        if (cur == null || cur.getType().isAir()) return;

        ShopItem match = null;
        // The first entry with the clicked material wins, so if two keys resolve to the same
        // material, the later one is never traded.
        for (ShopItem it : loadItems()) {
            if (it.mat == cur.getType()) {
                match = it;
                break;
            }
        }
        if (match == null) return;

        EconomyService eco = plugin.getEconomyService();
        // For example, the default bread entry takes 20 and gives 16 bread, with any overflow
        // dropped at the player's feet.
        if (e.isLeftClick() && match.buy >= 0) {
            if (!eco.has(p, match.buy)) {
                MessageUtil.send(p, "&c余额不足。");
                return;
            }
            eco.withdraw(p, match.buy);
            ItemStack give = new ItemStack(match.mat, match.amount);
            p.getInventory().addItem(give).values()
                    .forEach(i -> p.getWorld().dropItemNaturally(p.getLocation(), i));
            MessageUtil.send(p, "&a购买成功。");
        } else if (e.isRightClick() && match.sell >= 0) {
            ItemStack need = new ItemStack(match.mat, match.amount);
            // containsAtLeast counts across all stacks, so 64 cobblestone split over two partial
            // stacks qualifies, and removeItem then takes 64 from them.
            if (!p.getInventory().containsAtLeast(need, match.amount)) {
                MessageUtil.send(p, "&c物品不足。");
                return;
            }
            p.getInventory().removeItem(need);
            eco.deposit(p, match.sell);
            MessageUtil.send(p, "&a回收成功，获得 &e" + match.sell);
        }
    }

    /**
     * A buy or sell price below zero turns off that action for the item.
     */
    private record ShopItem(Material mat, int amount, double buy, double sell) {
    }
}
