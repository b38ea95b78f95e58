/*
 * Opens menus either as chest inventories filled with slot items or as grids of map tiles that
 * show an image, and records which menu id each player has open. While a player has a recorded
 * menu, every click and drag is cancelled. Clicks in the top inventory run the slot's commands
 * through MenuManager.runActions, or, for image menus, the menu's image commands. Closing any
 * inventory removes the record. Image menus rebuild their tiles once 40 ticks after opening, once
 * the image may have loaded.
 */
package com.selmetix.menu;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** 箱子 GUI 与地图画图片菜单渲染 + 点击分发。 */
public final class MenuGui implements Listener {

    private final SelmeTix plugin;
    private final MenuManager menus;
    /**
     * Maps a player to the id of the menu they have open. The entry lasts from open until that
     * player's next InventoryCloseEvent.
     */
    private final Map<UUID, String> openMenu = new HashMap<>();

    public MenuGui(SelmeTix plugin, MenuManager menus) {
        this.plugin = plugin;
        this.menus = menus;
    }

    public void open(Player player, MenuDefinition def) {
        if (def == null) return;
        if (def.isImageMenu()) {
            openImage(player, def);
            return;
        }
        String title = MessageUtil.color(def.getTitle());
        // The title is cut after colour translation, so colour codes count toward the 32
        // characters.
        if (title.length() > 32) title = title.substring(0, 32);
        Inventory inv = Bukkit.createInventory(player, def.getRows() * 9, title);
        for (Map.Entry<Integer, MenuDefinition.MenuSlot> e : def.getSlots().entrySet()) {
            int slot = e.getKey();
            // Slots outside the chest are skipped. For example, slot 30 is ignored in a three-row
            // menu of 27 slots.
            if (slot >= 0 && slot < inv.getSize())
                inv.setItem(slot, menus.buildItem(e.getValue()));
        }
        // Tracked after opening: opening closes any menu already open, and that close clears the
        // record.
        player.openInventory(inv);
        openMenu.put(player.getUniqueId(), def.getId());
    }

    /** 图片菜单：根据 cols/rows 拼地图画；2 秒后重新生成一次瓦片。 */
    private void openImage(Player player, MenuDefinition def) {
        String url = def.getImageUrl();
        if (url == null || url.isBlank()) {
            MessageUtil.send(player, "&c该图片菜单未配置图片链接。");
            return;
        }
        int cols = def.getImageCols();
        int rows = def.getImageRows();
        int needSlots = cols * rows;
        // (needSlots + 8) / 9 rounds up to whole rows. For example, a 4 by 4 grid needs 16 slots,
        // giving 24 / 9 = 2 rows.
        int invRows = Math.max(1, Math.min(6, (needSlots + 8) / 9));
        while (invRows * 9 < needSlots && invRows < 6) invRows++;

        String title = MessageUtil.color(def.getTitle());
        if (title.length() > 32) title = title.substring(0, 32);
        Inventory inv = Bukkit.createInventory(player, invRows * 9, title);

        // 预拉取整张大图
        menus.images().preloadTiles(url, cols, rows);

        // Tiles fill slots row by row at index ty * cols + tx. With 3 columns, tile (1, 1) lands
        // in slot 4.
        int i = 0;
        for (int ty = 0; ty < rows; ty++) {
            for (int tx = 0; tx < cols && i < inv.getSize(); tx++) {
                ItemStack tile = menus.images().createMapTile(url, 128, 128, tx, ty,
                        cols, rows, def.getTitle());
                inv.setItem(i++, tile);
            }
        }
        // Tracked after opening: opening closes any menu already open, and that close clears the
        // record.
        player.openInventory(inv);
        openMenu.put(player.getUniqueId(), def.getId());
        // 稍后刷新一次：图片加载完成后把地图画重新放回仍打开的菜单
        org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The refresh is skipped if the player has left or no longer has this menu open.
            if (!player.isOnline() || !def.getId().equals(openMenu.get(player.getUniqueId()))) return;
            Inventory top = player.getOpenInventory().getTopInventory();
            int j = 0;
            for (int ty = 0; ty < rows; ty++) {
                for (int tx = 0; tx < cols && j < top.getSize(); tx++) {
                    ItemStack tile = menus.images().createMapTile(url, 128, 128, tx, ty,
                            cols, rows, def.getTitle());
                    top.setItem(j++, tile);
                }
            }
            player.updateInventory();
        }, 40L);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;
        String menuId = openMenu.get(player.getUniqueId());
        if (menuId == null) return;
        // The event is cancelled before the inventory check, so clicks in the player's own
        // inventory, such as shift-clicks, are blocked too.
        e.setCancelled(true);
        if (e.getClickedInventory() == null || e.getClickedInventory() != e.getView().getTopInventory()) return;
        MenuDefinition def = menus.get(menuId);
        if (def == null) return;

        if (def.isImageMenu()) {
            // On an image menu, a click anywhere in the top inventory runs the image commands
            // through a synthetic slot, so which tile was clicked doesn't matter.
            MenuDefinition.MenuSlot fake = new MenuDefinition.MenuSlot(
                    "FILLED_MAP", def.getTitle(), List.of(), 1, false,
                    def.getImageCommands(), null, 128);
            menus.runActions(player, def, fake);
            return;
        }

        int slot = e.getRawSlot();
        if (slot < 0 || slot >= e.getView().getTopInventory().getSize()) return;
        ItemStack cur = e.getCurrentItem();
        // Empty slots and slots without a configured entry do nothing.
        if (cur == null || cur.getType().isAir()) return;
        MenuDefinition.MenuSlot ms = def.getSlots().get(slot);
        if (ms == null) return;
        menus.runActions(player, def, ms);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!openMenu.containsKey(p.getUniqueId())) return;
        e.setCancelled(true);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        // The record is removed whichever inventory closes, which is why open records the menu
        // only after openInventory.
        if (e.getPlayer() instanceof Player p) openMenu.remove(p.getUniqueId());
    }
}
