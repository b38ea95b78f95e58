/*
 * Enforces island protection in the skyblock world by reacting to Bukkit block, interaction,
 * damage, explosion and movement events. Each handler first checks that IslandManager is enabled
 * and that the location is in the skyblock world, then asks IslandManager for the island at that
 * spot, or the player's own island for void falls. Outside any island, only server admins may
 * break, place or interact; inside one, Island.canBuild decides. Warnings go through a shared
 * per-player cooldown map, so a player gets at most one message every 1.5 seconds across all
 * handlers.
 */
package com.selmetix.skyblock;

import com.selmetix.SelmeTix;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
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
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class IslandListener implements Listener {

    private final SelmeTix plugin;
    private final IslandManager islands;
    /**
     * Holds the time of each player's last warning in milliseconds, keyed by UUID.
     */
    private final Map<UUID, Long> notifyCooldown = new ConcurrentHashMap<>();

    public IslandListener(SelmeTix plugin, IslandManager islands) {
        this.plugin = plugin;
        this.islands = islands;
    }

    private void notify(Player player, String msg) {
        long now = System.currentTimeMillis();
        Long last = notifyCooldown.get(player.getUniqueId());
        // Drops the message if under 1500 ms have passed, e.g. sent at 0, dropped at 1000, sent at
        // 1600; a dropped message does not reset the timer.
        if (last != null && now - last < 1500) return;
        notifyCooldown.put(player.getUniqueId(), now);
        MessageUtil.send(player, msg);
    }

    private boolean inSkyWorld(Location loc) {
        // Matches the world name case-insensitively against the configured name and returns false
        // for a null location or world.
        return loc != null && loc.getWorld() != null
                && loc.getWorld().getName().equalsIgnoreCase(islands.worldName());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (!islands.enabled() || !inSkyWorld(e.getBlock().getLocation())) return;
        Island is = islands.getIslandAt(e.getBlock().getLocation());
        // A null island means the block is in open void, where only server admins may build.
        if (is == null) {
            if (!AdminAccess.isServerAdmin(e.getPlayer())) {
                e.setCancelled(true);
                notify(e.getPlayer(), "&c虚空中不可破坏，请先 /is create 领取空岛。");
            }
            return;
        }
        if (!is.canBuild(e.getPlayer())) {
            e.setCancelled(true);
            notify(e.getPlayer(), "&c这是 &f" + is.ownerName() + " &c的空岛。");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (!islands.enabled() || !inSkyWorld(e.getBlock().getLocation())) return;
        Island is = islands.getIslandAt(e.getBlock().getLocation());
        if (is == null) {
            if (!AdminAccess.isServerAdmin(e.getPlayer())) {
                e.setCancelled(true);
                notify(e.getPlayer(), "&c虚空中不可放置，请先 /is create 领取空岛。");
            }
            return;
        }
        if (!is.canBuild(e.getPlayer())) {
            e.setCancelled(true);
            notify(e.getPlayer(), "&c这是 &f" + is.ownerName() + " &c的空岛。");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) {
        if (!islands.enabled()) return;
        // Off-hand events are skipped so one click is judged once; a null hand still passes
        // through.
        if (e.getHand() != null && e.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) return;
        if (e.getClickedBlock() == null) return;
        if (!inSkyWorld(e.getClickedBlock().getLocation())) return;
        Island is = islands.getIslandAt(e.getClickedBlock().getLocation());
        // Open-void interaction is cancelled silently, with no warning.
        if (is == null) {
            if (!AdminAccess.isServerAdmin(e.getPlayer())) {
                e.setCancelled(true);
            }
            return;
        }
        if (!is.canBuild(e.getPlayer())) {
            e.setCancelled(true);
            notify(e.getPlayer(), "&c这是 &f" + is.ownerName() + " &c的空岛。");
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPvp(EntityDamageByEntityEvent e) {
        if (!islands.enabled() || !islands.protectPvp()) return;
        // Only players can be victims; damage to mobs or other entities is never touched.
        if (!(e.getEntity() instanceof Player victim)) return;
        if (!inSkyWorld(victim.getLocation())) return;

        Player atk = null;
        // An arrow or other projectile counts as an attack by the player who fired it; a
        // projectile from a mob leaves the attacker null and the hit is allowed.
        if (e.getDamager() instanceof Player damager) atk = damager;
        else if (e.getDamager() instanceof org.bukkit.entity.Projectile proj
                && proj.getShooter() instanceof Player shooter) atk = shooter;
        if (atk == null) return;
        // Server admins can always hurt players here.
        if (com.selmetix.util.AdminAccess.isServerAdmin(atk)) return;

        Island is = islands.getIslandAt(victim.getLocation());
        // Both branches cancel the hit; they differ only in whether the attacker is warned.
        if (is == null) {
            e.setCancelled(true);
            return;
        }
        // 同岛员工/主人也禁止 PvP
        e.setCancelled(true);
        notify(atk, "&c空岛内禁止 PvP。");
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) {
        if (!islands.enabled() || !islands.protectExplosion()) return;
        if (e.getLocation() == null || !inSkyWorld(e.getLocation())) return;
        // Emptying the block list lets the explosion happen and still do its other effects, but no
        // blocks are destroyed.
        e.blockList().clear();
    }

    /** 玩家掉入虚空 —— 传送回自己的空岛 */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onVoid(PlayerMoveEvent e) {
        if (!islands.enabled() || !islands.voidTeleport()) return;
        if (e.getTo() == null || !inSkyWorld(e.getTo())) return;
        // Triggers near the world floor, e.g. with a minimum height of -64, any Y at or below -62
        // teleports the player.
        int minY = e.getTo().getWorld().getMinHeight() + 2;
        if (e.getTo().getY() > minY) return;

        Player p = e.getPlayer();
        Island is = islands.getIslandOf(p.getUniqueId());
        if (is == null) {
            // 没岛送 spawn
            Location spawn = e.getTo().getWorld().getSpawnLocation();
            // The world spawn is raised to one block above the island height so the player lands
            // at island level.
            spawn.setY(islands.islandHeight() + 1);
            e.setTo(spawn);
            return;
        }
        Location home = is.home(e.getTo().getWorld());
        // If the island has no home in this world, the fall is left alone.
        if (home != null) {
            e.setTo(home);
            notify(p, "&e你掉入虚空，已送回空岛。");
        }
    }
}
