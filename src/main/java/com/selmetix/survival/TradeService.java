package com.selmetix.survival;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Player-to-player trades. Both players see one 54-slot window: columns 0-3 of rows 0-4 hold the
 * requester's offer, columns 5-8 the partner's; slot 45 and 53 are their confirm buttons. When
 * both confirm the offers are swapped. Closing the window, quitting, or the plug-in stopping
 * gives each side its own offer back, so nothing stays in an open window.
 */
public final class TradeService implements Listener {
    private static final int CONFIRM_A = 45, CONFIRM_B = 53;

    private final SelmeTix plugin;
    /** Pending requests keyed by the target, valued by the requester; a newer request replaces an older one. */
    private final Map<UUID, UUID> requests = new ConcurrentHashMap<>();
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    public TradeService(SelmeTix plugin) {
        this.plugin = plugin;
    }

    public boolean enabled() {
        return plugin.moduleActive("trade");
    }

    public void request(Player from, Player to) {
        if (!enabled()) return;
        if (from.getUniqueId().equals(to.getUniqueId())) { MessageUtil.send(from, "&c不能和自己交易。"); return; }
        if (sessions.containsKey(from.getUniqueId())) { MessageUtil.send(from, "&c你正在交易中。"); return; }
        requests.put(to.getUniqueId(), from.getUniqueId());
        MessageUtil.send(to, "&e" + from.getName() + " &7请求与你交易 &a/trade accept &7同意 &c/trade deny &7拒绝");
        MessageUtil.send(from, "&a已向 &f" + to.getName() + " &a发送交易请求。");
    }

    public void accept(Player target) {
        if (!enabled()) return;
        UUID fromId = requests.remove(target.getUniqueId());
        Player from = fromId == null ? null : Bukkit.getPlayer(fromId);
        if (from == null) { MessageUtil.send(target, "&c没有待处理的交易请求。"); return; }
        if (sessions.containsKey(from.getUniqueId()) || sessions.containsKey(target.getUniqueId())) {
            MessageUtil.send(target, "&c对方正在交易中。");
            return;
        }
        Session s = new Session(from, target);
        sessions.put(from.getUniqueId(), s);
        sessions.put(target.getUniqueId(), s);
        from.openInventory(s.inv);
        target.openInventory(s.inv);
    }

    public void deny(Player target) {
        UUID fromId = requests.remove(target.getUniqueId());
        if (fromId == null) { MessageUtil.send(target, "&c没有待处理的交易请求。"); return; }
        MessageUtil.send(target, "&7已拒绝交易请求。");
        Player from = Bukkit.getPlayer(fromId);
        if (from != null) MessageUtil.send(from, "&c" + target.getName() + " 拒绝了你的交易请求。");
    }

    private static boolean own(boolean isA, int raw) {
        int col = raw % 9;
        return raw < 45 && (isA ? col < 4 : col > 4);
    }

    private static boolean empty(ItemStack it) {
        return it == null || it.getType().isAir();
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getView().getTopInventory().getHolder() instanceof Session s) || !(e.getWhoClicked() instanceof Player p)) return;
        // Collecting to the cursor could pull from the partner's offer, wherever the click is.
        if (s.done || e.getAction() == InventoryAction.COLLECT_TO_CURSOR) { e.setCancelled(true); return; }
        boolean isA = p.getUniqueId().equals(s.a.getUniqueId());
        int raw = e.getRawSlot();
        if (raw == (isA ? CONFIRM_A : CONFIRM_B)) {
            e.setCancelled(true);
            if (isA) s.okA = !s.okA; else s.okB = !s.okB;
            if (s.okA && s.okB) finish(s); else s.drawButtons();
            return;
        }
        if (raw >= 0 && raw < s.inv.getSize()) {
            if (!own(isA, raw)) { e.setCancelled(true); return; }
            s.changed();
            return;
        }
        // A shift-click in the player's own inventory goes into the player's own offer area only.
        if (e.isShiftClick()) {
            e.setCancelled(true);
            ItemStack cur = e.getCurrentItem();
            if (empty(cur)) return;
            for (int i = 0; i < 45; i++) {
                if (own(isA, i) && empty(s.inv.getItem(i))) {
                    s.inv.setItem(i, cur.clone());
                    e.setCurrentItem(null);
                    s.changed();
                    return;
                }
            }
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        if (!(e.getView().getTopInventory().getHolder() instanceof Session s) || !(e.getWhoClicked() instanceof Player p)) return;
        boolean isA = p.getUniqueId().equals(s.a.getUniqueId());
        boolean top = false;
        for (int raw : e.getRawSlots()) {
            if (raw >= s.inv.getSize()) continue;
            if (s.done || !own(isA, raw)) { e.setCancelled(true); return; }
            top = true;
        }
        if (top) s.changed();
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        if (e.getInventory().getHolder() instanceof Session s) cancel(s, e.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        requests.remove(id);
        requests.values().removeIf(id::equals);
        Session s = sessions.get(id);
        if (s != null) cancel(s, e.getPlayer());
    }

    /** Runs before SelmeTix.onDisable, so open trades give their items back when the plug-in stops. */
    @EventHandler
    public void onDisable(PluginDisableEvent e) {
        if (e.getPlugin() != plugin) return;
        for (Session s : new HashSet<>(sessions.values())) cancel(s, null);
    }

    private void finish(Session s) {
        List<ItemStack> fromA = s.take(true), fromB = s.take(false);
        s.end();
        // Closing a view inside its click event is unsafe in Bukkit, so the windows close a tick later.
        Bukkit.getScheduler().runTask(plugin, () -> s.close(null));
        for (ItemStack it : fromA) give(s.b, it);
        for (ItemStack it : fromB) give(s.a, it);
        MessageUtil.send(s.a, "&a交易完成。");
        MessageUtil.send(s.b, "&a交易完成。");
    }

    private void cancel(Session s, HumanEntity closing) {
        if (s.done) return;
        List<ItemStack> fromA = s.take(true), fromB = s.take(false);
        s.end();
        s.close(closing);
        for (ItemStack it : fromA) give(s.a, it);
        for (ItemStack it : fromB) give(s.b, it);
        MessageUtil.send(s.a, "&c交易已取消，物品已退回。");
        MessageUtil.send(s.b, "&c交易已取消，物品已退回。");
    }

    private static void give(Player p, ItemStack it) {
        p.getInventory().addItem(it).values().forEach(i -> p.getWorld().dropItemNaturally(p.getLocation(), i));
    }

    private final class Session implements InventoryHolder {
        final Player a, b;
        final Inventory inv;
        boolean okA, okB, done;

        Session(Player a, Player b) {
            this.a = a;
            this.b = b;
            this.inv = Bukkit.createInventory(this, 54, MessageUtil.color("&8交易：" + a.getName() + " ⇄ " + b.getName()));
            ItemStack pane = button(Material.GRAY_STAINED_GLASS_PANE, " ");
            for (int i = 0; i < 54; i++) if (i % 9 == 4 || i >= 45) inv.setItem(i, pane);
            drawButtons();
        }

        @Override
        public Inventory getInventory() {
            return inv;
        }

        void changed() {
            okA = okB = false;
            drawButtons();
        }

        void drawButtons() {
            inv.setItem(CONFIRM_A, button(okA ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE,
                    (okA ? "&a已确认：" : "&c点击确认：") + a.getName()));
            inv.setItem(CONFIRM_B, button(okB ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE,
                    (okB ? "&a已确认：" : "&c点击确认：") + b.getName()));
        }

        List<ItemStack> take(boolean sideA) {
            List<ItemStack> out = new ArrayList<>();
            for (int i = 0; i < 45; i++) {
                if (!own(sideA, i) || empty(inv.getItem(i))) continue;
                out.add(inv.getItem(i));
                inv.setItem(i, null);
            }
            return out;
        }

        /** Marks the trade over before any window closes, so those close events find nothing to return. */
        void end() {
            done = true;
            sessions.remove(a.getUniqueId(), this);
            sessions.remove(b.getUniqueId(), this);
        }

        /** The player already closing (or quitting) is skipped. */
        void close(HumanEntity skip) {
            for (Player p : new Player[]{a, b}) {
                if (p != skip && p.isOnline() && p.getOpenInventory().getTopInventory() == inv) p.closeInventory();
            }
        }

        private ItemStack button(Material mat, String name) {
            ItemStack it = new ItemStack(mat);
            ItemMeta meta = it.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(MessageUtil.color(name));
                it.setItemMeta(meta);
            }
            return it;
        }
    }
}
