package com.selmetix.portal;

import com.selmetix.util.MessageUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

/** 选区棒点击 + 走进入口传送。 */
public final class PortalListener implements Listener {
    private final PortalService service;
    /**
     * Portal each player currently stands in; a player is sent only on entering a box, so a
     * destination inside (or back in) a portal does not bounce them on.
     */
    private final Map<UUID, String> inside = new ConcurrentHashMap<>();

    public PortalListener(PortalService service) {
        this.service = service;
    }

    /**
     * LOW with ignoreCancelled=false: the wand works inside claims and plots, and cancelling here
     * keeps the later protection handlers from answering the click.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent e) {
        if (e.getHand() != null && e.getHand() != EquipmentSlot.HAND) return;
        if (!service.enabled() || e.getClickedBlock() == null) return;
        Player p = e.getPlayer();
        if (!service.isWand(p.getInventory().getItemInMainHand())) return;
        Action a = e.getAction();
        if (a != Action.LEFT_CLICK_BLOCK && a != Action.RIGHT_CLICK_BLOCK) return;
        e.setCancelled(true);
        service.setPos(p, e.getClickedBlock().getLocation(), a == Action.LEFT_CLICK_BLOCK);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Location to = e.getTo();
        if (to == null || !service.enabled()) return;
        Location from = e.getFrom();
        if (from.getWorld() == to.getWorld() && from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ()) return;
        Player p = e.getPlayer();
        PortalService.Portal portal = service.portalAt(to);
        if (portal == null) { inside.remove(p.getUniqueId()); return; }
        if (portal.name.equals(inside.put(p.getUniqueId(), portal.name))) return;
        Location dest = portal.dest();
        if (dest == null) {
            if (portal.destWorld != null) MessageUtil.send(p, "&c传送门目标世界 &f" + portal.destWorld + " &c未加载。");
            return;
        }
        // Changing the target makes the server teleport the player there once the event is done.
        e.setTo(dest);
        PortalService.Portal there = service.portalAt(dest);
        if (there == null) inside.remove(p.getUniqueId());
        else inside.put(p.getUniqueId(), there.name);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        inside.remove(e.getPlayer().getUniqueId());
        service.forget(e.getPlayer().getUniqueId());
    }
}
