/*
 * Runs a player market where a player lists the item stack in their main hand for a price, others
 * buy it with the plugin's economy service, and cancelled or expired listings go back to the
 * seller. Returned items, and bought items that don't fit the buyer's inventory, wait in a
 * per-player mail list until deliverMail hands them out. Listings and mail live in two in-memory
 * maps. Each change calls save(), which rewrites the whole state as YAML under "market" in the
 * plugin's cloud data store, and load() rebuilds both maps from it. The constructor loads before
 * it schedules tickExpire.
 */
package com.selmetix.market;

import com.selmetix.SelmeTix;
import com.selmetix.economy.EconomyService;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** 玩家交易所：上架、购买、下架、过期邮箱。 */
public final class MarketManager {

    private final SelmeTix plugin;
    /** id -> listing */
    private final Map<Integer, MarketListing> listings = new LinkedHashMap<>();
    /** 过期/下架后可领取的玩家邮箱 */
    private final Map<UUID, List<ItemStack>> mail = new HashMap<>();
    /**
     * Next id to hand out. sell post-increments it, and load raises it above the highest loaded
     * id, so a new listing never collides with a stored one.
     */
    private int nextId = 1;

    public MarketManager(SelmeTix plugin) {
        this.plugin = plugin;
        load();
        // 20 * 60 ticks is 1200 ticks, one minute at 20 ticks per second. An expired listing can
        // therefore stay in the map for up to a minute unless buy reaches it first.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tickExpire, 20 * 60L, 20 * 60L);
    }

    public boolean enabled() { return plugin.moduleActive("market"); }
    public int maxListings() { return Math.max(1, plugin.getConfig().getInt("modules.market.max-listings", 8)); }
    /**
     * The configured tax is clamped to 0..50, so 80 becomes 50 and -3 becomes 0.
     */
    public double taxPercent() { return Math.max(0, Math.min(50, plugin.getConfig().getDouble("modules.market.tax-percent", 5.0))); }
    public long listingHours() { return Math.max(1, plugin.getConfig().getLong("modules.market.listing-hours", 72)); }
    /**
     * The floor of 0.01 means a configured minimum of 0 still rejects a price of 0.
     */
    public double minPrice() { return Math.max(0.01, plugin.getConfig().getDouble("modules.market.min-price", 1.0)); }

    public List<MarketListing> allActive() {
        long now = System.currentTimeMillis();
        List<MarketListing> out = new ArrayList<>();
        // Expired listings can still be in the map until the next expiry tick, so they are
        // filtered out here by time.
        for (MarketListing l : listings.values()) if (!l.expired(now)) out.add(l);
        return out;
    }

    public MarketListing get(int id) { return listings.get(id); }

    public List<MarketListing> ofSeller(UUID id) {
        List<MarketListing> out = new ArrayList<>();
        // No expiry filter is applied here, so the cap check in sell also counts expired listings
        // that are still waiting for the tick.
        for (MarketListing l : listings.values()) if (l.getSeller().equals(id)) out.add(l);
        return out;
    }

    /** 把手持物品上架；返回 null 成功，否则返回错误文案 */
    public String sell(Player player, double price) {
        // An empty string, unlike null, tells the caller the action did not happen without giving
        // a message.
        if (!enabled()) return "";
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() == Material.AIR || hand.getAmount() <= 0)
            return "请把手上的物品拿在主手再上架";
        if (price < minPrice()) return "价格过低，最少 " + minPrice();
        // Server admins skip the per-seller cap.
        if (ofSeller(player.getUniqueId()).size() >= maxListings() && !AdminAccess.isServerAdmin(player))
            return "已达最多上架数 " + maxListings();
        // 黑名单
        String black = plugin.getConfig().getString("modules.market.blacklist", "");
        if (black != null && !black.isBlank()) {
            String mat = hand.getType().name();
            // The blacklist may be separated by commas, semicolons or whitespace, and each entry
            // is matched case-insensitively against the Material name. For example, "diamond;
            // BEDROCK" blocks DIAMOND and BEDROCK.
            for (String b : black.split("[,;\\s]+")) {
                if (!b.isBlank() && b.equalsIgnoreCase(mat)) return "该物品禁止上架";
            }
        }
        // The clone is taken before the hand is cleared, so the listing keeps the whole stack.
        ItemStack clone = hand.clone();
        player.getInventory().setItemInMainHand(null);
        long now = System.currentTimeMillis();
        // The hours are converted to milliseconds. The default 72 hours gives 72 * 3,600,000 =
        // 259,200,000 ms.
        long expire = now + listingHours() * 3600_000L;
        MarketListing listing = new MarketListing(nextId++, player.getUniqueId(), player.getName(),
                clone, price, now, expire);
        listings.put(listing.getId(), listing);
        save();
        return null;
    }

    /** 购买；返回错误或 null 成功 */
    public String buy(Player buyer, int listingId) {
        if (!enabled()) return "";
        MarketListing listing = listings.get(listingId);
        if (listing == null) return "商品不存在或已售出";
        // A listing that has expired but hasn't been ticked yet is sent to the seller's mail right
        // away instead of being sold.
        if (listing.expired(System.currentTimeMillis())) {
            expireOne(listing);
            return "商品已过期";
        }
        if (listing.getSeller().equals(buyer.getUniqueId())) return "不能购买自己的商品";
        EconomyService eco = plugin.getEconomyService();
        if (eco == null) return "经济系统不可用";
        double price = listing.getPrice();
        // The balance is checked before withdrawing, and a failed withdrawal stops before the
        // seller is paid or the listing is touched.
        if (!eco.has(buyer, price)) return "余额不足，需要 " + eco.format(price);
        if (!eco.withdraw(buyer, price)) return "扣款失败";

        // With a price of 100 and a 5% tax, the tax is 5 and the seller earns 95. The deposit goes
        // through the offline player, so it also works while the seller is offline.
        double tax = price * taxPercent() / 100.0;
        double earn = Math.max(0, price - tax);
        if (earn > 0) eco.deposit(Bukkit.getOfflinePlayer(listing.getSeller()), earn);

        ItemStack item = listing.getItem().clone();
        // The listing is removed and saved before the item is handed over. Whatever the inventory
        // can't hold goes to the buyer's mail.
        listings.remove(listingId);
        save();
        Map<Integer, ItemStack> left = buyer.getInventory().addItem(item);
        if (!left.isEmpty()) {
            for (ItemStack leftover : left.values()) addMail(buyer.getUniqueId(), leftover);
            MessageUtil.send(buyer, "&e背包已满，剩余物品已发到交易邮箱 /market mail");
        }
        Player seller = Bukkit.getPlayer(listing.getSeller());
        if (seller != null && seller.isOnline()) {
            MessageUtil.send(seller, "&a你的商品 #" + listingId + " 已售出，到账 &f"
                    + eco.format(earn) + (tax > 0 ? " &7(税 " + eco.format(tax) + ")" : ""));
        }
        return null;
    }

    /** 提前下架（卖家）/ 管理员强制下架 */
    public String cancel(Player player, int listingId) {
        MarketListing listing = listings.get(listingId);
        if (listing == null) return "商品不存在";
        // An admin may cancel anyone's listing, but the item always goes to the seller's mail, not
        // to the admin.
        boolean admin = AdminAccess.isServerAdmin(player);
        if (!listing.getSeller().equals(player.getUniqueId()) && !admin)
            return "只能下架自己的商品";
        listings.remove(listingId);
        addMail(listing.getSeller(), listing.getItem().clone());
        save();
        // Only a seller cancelling their own listing gets their mail delivered at once, and this
        // delivers all of their mail, not just this item.
        if (listing.getSeller().equals(player.getUniqueId())) {
            deliverMail(player);
        }
        return null;
    }

    // ----- 邮箱 -----

    public void addMail(UUID id, ItemStack item) {
        // Every addMail persists immediately, so expireOne ends up saving twice.
        mail.computeIfAbsent(id, k -> new ArrayList<>()).add(item);
        save();
    }

    public int mailCount(UUID id) {
        List<ItemStack> list = mail.get(id);
        return list == null ? 0 : list.size();
    }

    /** 把邮箱物品尽量塞进背包，剩余留在邮箱 */
    public void deliverMail(Player player) {
        List<ItemStack> list = mail.get(player.getUniqueId());
        if (list == null || list.isEmpty()) {
            MessageUtil.send(player, "&7交易邮箱是空的。");
            return;
        }
        // Items are tried in order until the first one that doesn't fully fit. For example, with
        // mail [A, B, C], if A fits and B fits only in part, the mail becomes [C, rest of B] and
        // got is 1.
        Iterator<ItemStack> it = list.iterator();
        int got = 0;
        while (it.hasNext()) {
            ItemStack stack = it.next();
            Map<Integer, ItemStack> rest = player.getInventory().addItem(stack);
            if (rest.isEmpty()) {
                it.remove();
                got++;
                continue;
            }
            // 背包满：放不下的部分排到邮箱末尾，未尝试的物品原样保留
            it.remove();
            // The list is changed behind the iterator here, so the break that follows is what
            // keeps the iterator from being used again.
            list.addAll(rest.values());
            MessageUtil.send(player, "&e背包空间不足，部分物品仍留在邮箱。");
            break;
        }
        // The empty entry is dropped, so save doesn't write an empty key.
        if (list.isEmpty()) {
            mail.remove(player.getUniqueId());
        }
        save();
        MessageUtil.send(player, "&a已领取 &f" + got + " &a件邮箱物品。");
    }

    private void tickExpire() {
        long now = System.currentTimeMillis();
        List<MarketListing> dead = new ArrayList<>();
        // Expired listings are collected first because expireOne removes them from listings, which
        // can't be done while iterating its values.
        for (MarketListing l : listings.values()) if (l.expired(now)) dead.add(l);
        for (MarketListing l : dead) expireOne(l);
    }

    private void expireOne(MarketListing listing) {
        listings.remove(listing.getId());
        addMail(listing.getSeller(), listing.getItem().clone());
        Player p = Bukkit.getPlayer(listing.getSeller());
        if (p != null && p.isOnline()) {
            MessageUtil.send(p, "&e你的交易所商品 #" + listing.getId() + " 已过期，物品已进入邮箱 /market mail");
        }
        save();
    }

    // ----- 持久化 -----

    public void load() {
        // Clearing everything first lets load be called again without mixing in stale entries.
        listings.clear();
        mail.clear();
        nextId = 1;
        // Without a cloud store, an empty document is used and the market starts empty.
        YamlConfiguration yaml = plugin.getCloudDataStore() != null
                ? plugin.getCloudDataStore().getYaml("market") : new YamlConfiguration();
        nextId = Math.max(1, yaml.getInt("next-id", 1));
        ConfigurationSection sec = yaml.getConfigurationSection("listings");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                ConfigurationSection s = sec.getConfigurationSection(key);
                if (s == null) continue;
                // A bad entry is skipped silently. This includes a missing or malformed seller
                // UUID, which makes UUID.fromString throw.
                try {
                    ItemStack item = s.getItemStack("item");
                    if (item == null) continue;
                    MarketListing l = new MarketListing(s.getInt("id"),
                            UUID.fromString(s.getString("seller")), s.getString("seller-name", "?"),
                            item, s.getDouble("price"), s.getLong("created"), s.getLong("expire"));
                    listings.put(l.getId(), l);
                    nextId = Math.max(nextId, l.getId() + 1);
                } catch (Exception ignored) {}
            }
        }
        ConfigurationSection mails = yaml.getConfigurationSection("mail");
        if (mails != null) {
            for (String uid : mails.getKeys(false)) {
                try {
                    UUID id = UUID.fromString(uid);
                    List<?> raw = mails.getList(uid);
                    if (raw == null) continue;
                    List<ItemStack> items = new ArrayList<>();
                    for (Object o : raw) {
                        // Mail entries that don't deserialize to an ItemStack are dropped.
                        if (o instanceof ItemStack is) items.add(is);
                    }
                    if (!items.isEmpty()) mail.put(id, items);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * The full document is rebuilt from memory on every call. Without a cloud store, nothing is
     * persisted.
     */
    public void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("next-id", nextId);
        for (MarketListing l : listings.values()) {
            String base = "listings." + l.getId();
            yaml.set(base + ".id", l.getId());
            yaml.set(base + ".seller", l.getSeller().toString());
            yaml.set(base + ".seller-name", l.getSellerName());
            yaml.set(base + ".item", l.getItem());
            yaml.set(base + ".price", l.getPrice());
            yaml.set(base + ".created", l.getCreatedAt());
            yaml.set(base + ".expire", l.getExpireAt());
        }
        for (Map.Entry<UUID, List<ItemStack>> e : mail.entrySet()) {
            yaml.set("mail." + e.getKey(), e.getValue());
        }
        if (plugin.getCloudDataStore() != null) {
            plugin.getCloudDataStore().putYaml("market", yaml);
        }
    }
}
