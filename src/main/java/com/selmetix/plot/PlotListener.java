/*
 * Enforces plot protection through Bukkit event handlers at HIGH priority that skip events already
 * cancelled. Block breaking, placing and interacting inside a claimed plot are cancelled for
 * players failing Plot.canBuild. Optional road protection stops non-admins from editing roads. PvP
 * is cancelled when either player stands in a claimed plot, and explosions have claimed-plot
 * blocks removed from their damage list. Each handler first checks that the module and the world
 * are enabled, and denial messages go through a per-player cooldown.
 */
package com.selmetix.plot;

import com.selmetix.SelmeTix;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class PlotListener implements Listener {
    private final SelmeTix plugin;
    private final PlotManager plots;
    /**
     * Holds the millisecond time of the last denial message sent to each player; notify both reads
     * and writes it.
     */
    private final Map<UUID, Long> notifyCooldown = new ConcurrentHashMap<>();

    public PlotListener(SelmeTix plugin, PlotManager plots) {
        this.plugin = plugin;
        this.plots = plots;
    }

    /**
     * Read from the config on every call. It defaults to false, so roads stay unprotected unless
     * it is set.
     */
    private boolean protectRoads() { return plugin.getConfig().getBoolean("modules.plots.protect-roads", false); }

    private void notify(Player player, String msg) {
        long now = System.currentTimeMillis();
        Long last = notifyCooldown.get(player.getUniqueId());
        // A message at 1000 ms followed by one at 2000 ms is dropped because 1000 < 1500. The
        // stored time is not updated on a drop, so the window counts from the last message
        // actually sent.
        if (last != null && now - last < 1500) return;
        notifyCooldown.put(player.getUniqueId(), now);
        MessageUtil.send(player, msg);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (!plots.enabled()) return;
        if (!plots.worldEnabled(e.getBlock().getWorld().getName())) return;
        // Road handling returns early even for admins, so road blocks never reach the plot
        // ownership check. Admins pass without any message.
        if (protectRoads() && plots.isRoad(e.getBlock().getLocation())) {
            if (!AdminAccess.isServerAdmin(e.getPlayer())) {
                e.setCancelled(true);
                notify(e.getPlayer(), "&c道路不可破坏。");
            }
            return;
        }
        Plot p = plots.getPlotAt(e.getBlock().getLocation());
        // A null result means the location is unclaimed, and anyone may edit there.
        if (p != null && !p.canBuild(e.getPlayer())) {
            e.setCancelled(true);
            notify(e.getPlayer(), "&c这是 &f" + p.ownerName() + " &c的地皮。");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (!plots.enabled()) return;
        if (!plots.worldEnabled(e.getBlock().getWorld().getName())) return;
        if (protectRoads() && plots.isRoad(e.getBlock().getLocation())) {
            if (!AdminAccess.isServerAdmin(e.getPlayer())) {
                e.setCancelled(true);
                notify(e.getPlayer(), "&c道路不可放置。");
            }
            return;
        }
        Plot p = plots.getPlotAt(e.getBlock().getLocation());
        if (p != null && !p.canBuild(e.getPlayer())) {
            e.setCancelled(true);
            notify(e.getPlayer(), "&c这是 &f" + p.ownerName() + " &c的地皮。");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) {
        if (!plots.enabled() || e.getClickedBlock() == null) return;
        if (!plots.worldEnabled(e.getClickedBlock().getWorld().getName())) return;
        // The event fires once per hand, so off-hand events are skipped and each click is checked
        // once. Events with no hand, such as physical actions, are still checked.
        if (e.getHand() != null && e.getHand() != EquipmentSlot.HAND) return;
        Plot p = plots.getPlotAt(e.getClickedBlock().getLocation());
        if (p != null && !p.canBuild(e.getPlayer())) {
            // Interaction is denied without a message, unlike breaking and placing.
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPvp(EntityDamageByEntityEvent e) {
        if (!plots.enabled()) return;
        if (!plugin.getConfig().getBoolean("modules.plots.protect-pvp", true)) return;
        if (!(e.getEntity() instanceof Player victim)) return;
        if (!plots.worldEnabled(victim.getWorld().getName())) return;
        Player atk = null;
        // Arrows and other projectiles count when a player shot them. Damage from mobs or other
        // sources is ignored.
        if (e.getDamager() instanceof Player p) atk = p;
        else if (e.getDamager() instanceof Projectile proj && proj.getShooter() instanceof Player p) atk = p;
        if (atk == null) return;
        Plot a = plots.getPlotAt(victim.getLocation());
        Plot b = plots.getPlotAt(atk.getLocation());
        // The check applies whoever owns the plot, so PvP is cancelled even between players on one
        // owner's plot.
        if (a != null || b != null) {
            e.setCancelled(true);
            notify(atk, "&c地皮内禁止 PvP。");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) {
        if (!plots.enabled()) return;
        if (!plugin.getConfig().getBoolean("modules.plots.protect-explosion", true)) return;
        if (e.getLocation().getWorld() == null || !plots.worldEnabled(e.getLocation().getWorld().getName())) return;
        boolean roads = protectRoads();
        // Filtering the block list lets the explosion happen but spares protected blocks. Blocks
        // in unclaimed plots are still destroyed.
        e.blockList().removeIf(b -> {
            if (plots.getPlotAt(b.getLocation()) != null) return true;
            return roads && plots.isRoad(b.getLocation());
        });
    }
}
