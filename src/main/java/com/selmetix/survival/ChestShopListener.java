package com.selmetix.survival;

import com.selmetix.SelmeTix;
import com.selmetix.economy.EconomyService;
import com.selmetix.util.MaterialNames;
import com.selmetix.util.MessageUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Sign shops on chests. The sign reads: line 1 "[商店]" or "[Shop]", line 2 the item as "MAT" or
 * "MAT:amount" (Chinese names work), line 3 the price; line 4 is set to the owner's name. A player
 * who right-clicks the sign buys that amount from the chest below or beside the sign, and the
 * money goes to the owner. Owners are kept in the "chestshops" document keyed "world;x;y;z".
 */
public final class ChestShopListener implements Listener {
    private static final BlockFace[] SIDES = {BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    private final SelmeTix plugin;
    private final Map<String, UUID> shops = new ConcurrentHashMap<>();

    public ChestShopListener(SelmeTix plugin) {
        this.plugin = plugin;
        YamlConfiguration yaml = plugin.getCloudDataStore() != null ? plugin.getCloudDataStore().getYaml("chestshops") : new YamlConfiguration();
        for (String key : yaml.getKeys(false)) {
            try {
                shops.put(key, UUID.fromString(yaml.getString(key, "")));
            } catch (Exception ignored) {
            }
        }
    }

    private boolean enabled() {
        return plugin.moduleActive("chestshop");
    }

    private void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<String, UUID> e : shops.entrySet()) yaml.set(e.getKey(), e.getValue().toString());
        if (plugin.getCloudDataStore() != null) plugin.getCloudDataStore().putYaml("chestshops", yaml);
    }

    private static String key(Block b) {
        return b.getWorld().getName() + ";" + b.getX() + ";" + b.getY() + ";" + b.getZ();
    }

    private static Container chestOf(Block sign) {
        for (BlockFace face : SIDES) {
            if (sign.getRelative(face).getState() instanceof Container c) return c;
        }
        return null;
    }

    /** Parsed sign text, or null when the lines are not a valid shop. */
    private record Offer(Material mat, int amount, double price) {}

    private static Offer offer(String itemLine, String priceLine) {
        String item = ChatColor.stripColor(itemLine == null ? "" : itemLine).trim();
        int amount = 1;
        int colon = item.lastIndexOf(':');
        try {
            if (colon > 0) {
                amount = Integer.parseInt(item.substring(colon + 1).trim());
                item = item.substring(0, colon);
            }
            double price = Double.parseDouble(ChatColor.stripColor(priceLine == null ? "" : priceLine).trim());
            Material mat = MaterialNames.resolve(item);
            if (mat == null || mat.isAir() || amount < 1 || price < 0) return null;
            return new Offer(mat, amount, price);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onSignChange(SignChangeEvent e) {
        String title = ChatColor.stripColor(e.getLine(0) == null ? "" : e.getLine(0)).trim();
        if (!title.equals("[商店]") && !title.equalsIgnoreCase("[shop]")) return;
        if (!enabled()) return;
        Player p = e.getPlayer();
        Container chest = chestOf(e.getBlock());
        Offer offer = offer(e.getLine(1), e.getLine(2));
        if (chest == null || offer == null) {
            MessageUtil.send(p, "&c商店牌子：第1行 [商店]，第2行 物品[:数量]，第3行 价格，贴在箱子上。");
            return;
        }
        UUID lock = plugin.getChestLockManager() != null ? plugin.getChestLockManager().ownerOf(chest.getBlock()) : null;
        if (lock != null && !lock.equals(p.getUniqueId())) {
            MessageUtil.send(p, "&c这个箱子不是你的。");
            return;
        }
        e.setLine(3, p.getName());
        shops.put(key(e.getBlock()), p.getUniqueId());
        save();
        MessageUtil.send(p, "&a商店已创建：&f" + offer.mat().name() + " x" + offer.amount() + " &a价格 &e" + offer.price());
    }

    @EventHandler(ignoreCancelled = true)
    public void onUse(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null) return;
        Block block = e.getClickedBlock();
        UUID owner = shops.get(key(block));
        if (owner == null || !(block.getState() instanceof Sign sign) || !enabled()) return;
        // Keeps the sign editor from opening.
        e.setCancelled(true);
        Player p = e.getPlayer();
        if (owner.equals(p.getUniqueId())) { MessageUtil.send(p, "&7这是你自己的商店。"); return; }
        Offer offer = offer(sign.getLine(1), sign.getLine(2));
        Container chest = chestOf(block);
        if (offer == null || chest == null) return;
        ItemStack goods = new ItemStack(offer.mat(), offer.amount());
        if (!chest.getInventory().containsAtLeast(new ItemStack(offer.mat()), offer.amount())) {
            MessageUtil.send(p, "&c商店缺货。");
            return;
        }
        EconomyService eco = plugin.getEconomyService();
        if (!eco.withdraw(p, offer.price())) {
            MessageUtil.send(p, "&c余额不足，需要 " + eco.format(offer.price()));
            return;
        }
        eco.deposit(Bukkit.getOfflinePlayer(owner), offer.price());
        chest.getInventory().removeItem(goods.clone());
        p.getInventory().addItem(goods).values().forEach(i -> p.getWorld().dropItemNaturally(p.getLocation(), i));
        MessageUtil.send(p, "&a已购买 &f" + offer.mat().name() + " x" + offer.amount() + " &a花费 &e" + eco.format(offer.price()));
        Player o = Bukkit.getPlayer(owner);
        if (o != null) MessageUtil.send(o, "&e" + p.getName() + " &a在你的商店购买了 &f" + offer.mat().name() + " x" + offer.amount());
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (shops.remove(key(e.getBlock())) != null) save();
    }
}
