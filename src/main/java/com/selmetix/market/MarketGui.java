/*
 * Builds a 54-slot chest view of market listings, either all active ones or the viewer's own. Each
 * page shows 45 listings above a fixed bottom row of buttons, and clicks are turned into paging,
 * mail delivery, buying or cancelling. Two maps keep each player's page and mode, so a later click
 * knows which list and page it came from. Views are recognized only by their title, and clicks and
 * drags in them are cancelled. A clicked listing is identified by reading back the id line that
 * display writes into its lore.
 */
package com.selmetix.market;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * 箱子样式交易所界面：浏览全球市场、我的挂单、邮箱领取。
 */
public final class MarketGui implements Listener {

    /**
     * These titles are the only marker onClick and onDrag use to recognize the views. Any other
     * inventory with the same title text would be handled the same way.
     */
    public static final String TITLE_BROWSE = "§8交易所 · 全球市场";
    public static final String TITLE_MINE = "§8交易所 · 我的挂单";

    private final SelmeTix plugin;
    private final MarketManager market;
    /**
     * Page last drawn for each player, read back when a paging or listing slot is clicked.
     */
    private final Map<UUID, Integer> pages = new HashMap<>();
    /**
     * True while the player is in the own-listings view. A missing entry counts as browse, through
     * the null check in onClick.
     */
    private final Map<UUID, Boolean> mineMode = new HashMap<>();

    public MarketGui(final SelmeTix plugin, final MarketManager market) {
        this.plugin = plugin;
        this.market = market;
    }

    public void openBrowse(final Player player, int page) {
        mineMode.put(player.getUniqueId(), false);
        pages.put(player.getUniqueId(), Math.max(0, page));
        final List<MarketListing> list = market.allActive();
        open(player, list, page, TITLE_BROWSE, false);
    }

    public void openMine(final Player player, int page) {
        mineMode.put(player.getUniqueId(), true);
        pages.put(player.getUniqueId(), Math.max(0, page));
        final List<MarketListing> list = market.ofSeller(player.getUniqueId());
        open(player, list, page, TITLE_MINE, true);
    }

    private void open(final Player player, final List<MarketListing> list, int page,
                      final String title, final boolean mine) {
        final int perPage = 45;
        // Integer division gives the last page index. 45 listings give 44/45 = 0, so one page, and
        // 46 give 45/45 = 1. An empty list gives -1/45 = 0 because Java truncates toward zero.
        final int maxPage = Math.max(0, (list.size() - 1) / perPage);
        // The upper clamp runs first and the lower second, so a negative request or an
        // out-of-range one both end within 0..maxPage.
        if (page > maxPage) {
            page = maxPage;
        }
        if (page < 0) {
            page = 0;
        }
        // Stores the clamped page, replacing the value the caller put. Next and previous clicks
        // then step from a page that exists.
        pages.put(player.getUniqueId(), page);
        final Inventory inv = Bukkit.createInventory(player, 54, title);

        // Page index 1 starts at listing 45 and fills slots 0 to 44 with listings 45 to 89.
        final int start = page * perPage;
        for (int i = 0; i < perPage; i++) {
            final int idx = start + i;
            if (idx >= list.size()) {
                break;
            }
            inv.setItem(i, display(list.get(idx), mine));
        }

        // Both arrows are drawn on every page. On the first or last page, clicking them reopens
        // the same page after clamping.
        inv.setItem(45, button(Material.ARROW, "§a上一页", "§7当前第 " + (page + 1) + " 页"));
        inv.setItem(46, button(Material.CHEST, "§e交易邮箱",
                "§7待领取: " + market.mailCount(player.getUniqueId()),
                "§7点击领取 /market mail"));
        inv.setItem(48, button(Material.EMERALD, "§a浏览市场", "§7查看全部挂单"));
        inv.setItem(49, button(Material.GOLD_INGOT, "§6我的挂单",
                "§7上架: 主手拿物品后", "§e/market sell <价格>"));
        inv.setItem(50, button(Material.BARRIER, "§c关闭", "§7关闭界面"));
        inv.setItem(52, button(Material.PAPER, "§b说明",
                "§7左键购买（浏览）",
                "§7左键下架（我的）",
                "§7手续费: " + market.taxPercent() + "%",
                "§7时长: " + market.listingHours() + " 小时"));
        inv.setItem(53, button(Material.ARROW, "§a下一页", "§7当前第 " + (page + 1) + " 页"));

        player.openInventory(inv);
    }

    /**
     * Works on a clone, so the listing's stored item is never changed. Any lore the item already
     * has is kept, and the market details are appended below a separator.
     */
    private ItemStack display(final MarketListing l, final boolean mine) {
        final ItemStack stack = l.getItem().clone();
        final ItemMeta meta = stack.getItemMeta();
        final List<String> lore = meta != null && meta.hasLore() && meta.getLore() != null
                ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        lore.add("§8-------------");
        // parseIdFromLore reads this exact text back after stripping colour codes: "§7编号: §f#12"
        // becomes "编号: #12". Changing this wording breaks buying and cancelling.
        lore.add("§7编号: §f#" + l.getId());
        lore.add("§7卖家: §f" + l.getSellerName());
        lore.add("§7价格: §a" + plugin.getEconomyService().format(l.getPrice()));
        // An expired listing shows zero time left rather than a negative duration.
        final long left = Math.max(0, l.getExpireAt() - System.currentTimeMillis());
        lore.add("§7剩余: §f" + formatDuration(left));
        if (mine) {
            lore.add("§e点击下架并收回物品");
        } else {
            lore.add("§e点击购买");
        }
        if (meta != null) {
            meta.setLore(lore);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Hours and leftover minutes are both truncated. 50 h shows as 2 天 and exactly 48 h as 48 小时.
     * Under an hour only minutes are shown, so 90 000 ms gives 1 分钟.
     */
    private static String formatDuration(final long ms) {
        final long h = ms / 3_600_000L;
        final long m = (ms % 3_600_000L) / 60_000L;
        if (h > 48) {
            return (h / 24) + " 天";
        }
        if (h > 0) {
            return h + " 小时";
        }
        return m + " 分钟";
    }

    private ItemStack button(final Material mat, final String name, final String... lore) {
        final ItemStack it = new ItemStack(mat);
        final ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            final List<String> l = new ArrayList<>();
            for (String s : lore) {
                l.add(s);
            }
            meta.setLore(l);
            it.setItemMeta(meta);
        }
        return it;
    }

    @EventHandler
    public void onClick(final InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) {
            return;
        }
        final String title = e.getView().getTitle();
        if (!TITLE_BROWSE.equals(title) && !TITLE_MINE.equals(title)) {
            return;
        }
        // Cancelled before the clicked-inventory test, so while the view is open, clicks in the
        // player's own inventory are blocked too.
        e.setCancelled(true);
        // Only clicks in the top inventory lead to an action.
        if (e.getClickedInventory() == null || e.getClickedInventory() != e.getView().getTopInventory()) {
            return;
        }

        final int slot = e.getRawSlot();
        final int page = pages.getOrDefault(player.getUniqueId(), 0);
        final boolean mine = Boolean.TRUE.equals(mineMode.get(player.getUniqueId()));

        // Previous may ask for page -1. open clamps it back to 0.
        if (slot == 45) {
            if (mine) {
                openMine(player, page - 1);
            } else {
                openBrowse(player, page - 1);
            }
            return;
        }
        if (slot == 53) {
            if (mine) {
                openMine(player, page + 1);
            } else {
                openBrowse(player, page + 1);
            }
            return;
        }
        // The view is closed before mail is delivered.
        if (slot == 46) {
            player.closeInventory();
            market.deliverMail(player);
            return;
        }
        if (slot == 48) {
            openBrowse(player, 0);
            return;
        }
        if (slot == 49) {
            openMine(player, 0);
            return;
        }
        if (slot == 50) {
            player.closeInventory();
            return;
        }
        // Bottom-row slots without an action, 47, 51 and 52, end here, as do raw slots outside the
        // chest.
        if (slot < 0 || slot >= 45) {
            return;
        }

        final ItemStack clicked = e.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) {
            return;
        }
        // The action targets the id printed on the clicked item, not its slot position. Items
        // without that lore line are ignored.
        final Integer listingId = parseIdFromLore(clicked);
        if (listingId == null) {
            return;
        }

        // After cancelling or buying, the same page is redrawn, so the list reflects the change.
        // open clamps the page if it no longer exists.
        if (mine) {
            final String err = market.cancel(player, listingId);
            if (err != null) {
                MessageUtil.send(player, "&c" + err);
            } else {
                MessageUtil.send(player, "&a已下架，物品已放入邮箱/背包。");
            }
            openMine(player, page);
        } else {
            final String err = market.buy(player, listingId);
            if (err != null) {
                MessageUtil.send(player, "&c" + err);
            } else {
                MessageUtil.send(player, "&a购买成功！");
            }
            openBrowse(player, page);
        }
    }

    @EventHandler
    public void onDrag(final InventoryDragEvent e) {
        final String title = e.getView().getTitle();
        if (TITLE_BROWSE.equals(title) || TITLE_MINE.equals(title)) {
            e.setCancelled(true);
        }
    }

    /**
     * Strips each '§' together with the character after it. The first line containing "编号: #" that
     * parses yields the number after its first '#'. A line that fails to parse is skipped and the
     * search goes on. If no line matches, it returns null.
     */
    private Integer parseIdFromLore(final ItemStack item) {
        final ItemMeta meta = item.getItemMeta();
        if (meta == null || meta.getLore() == null) {
            return null;
        }
        for (String line : meta.getLore()) {
            final String plain = line.replaceAll("§.", "");
            if (plain.contains("编号: #")) {
                try {
                    final String num = plain.substring(plain.indexOf('#') + 1).trim();
                    return Integer.parseInt(num);
                } catch (final Exception ignored) {
                }
            }
        }
        return null;
    }
}
