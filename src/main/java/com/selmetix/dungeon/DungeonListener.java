/*
 * Bukkit event handlers that enforce dungeon rules. Each looks up the player's instance through
 * manager.instanceOf, or the world's instance through manager.instanceByWorld, and acts only when
 * one is found. Mob kills and player deaths are passed to the manager, and quitting or being moved
 * to another world calls manager.leave. Block edits, portals, outside teleports, same-instance PvP
 * and spectator drops are cancelled, and explosions in instance worlds break no blocks. An
 * instance's ending flag turns off the teleport and world-change checks while it is set.
 */
package com.selmetix.dungeon;

import org.bukkit.GameMode;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * 副本细节监听：击杀计数、死亡处理、离线离开、禁破坏/传送、PvP 关闭。
 */
public final class DungeonListener implements Listener {
    private final DungeonManager manager;

    public DungeonListener(DungeonManager manager) {
        this.manager = manager;
    }

    // 击杀刷新阶段进度
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onKill(EntityDeathEvent e) {
        // Runs at MONITOR, after other handlers; player deaths are left to onDeath. Any non-player
        // death in an instance world is reported, with its id, type name and custom name.
        LivingEntity le = e.getEntity();
        if (le instanceof Player) return;
        DungeonInstance inst = manager.instanceByWorld(le.getWorld());
        if (inst == null) return;
        manager.onMobKill(inst, le.getUniqueId(), le.getType().name(), le.getCustomName());
    }

    // 玩家死亡：按配置保留物品与经验，其余交由 manager 处理
    @EventHandler(priority = EventPriority.HIGH)
    public void onDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();
        DungeonInstance inst = manager.instanceOf(p);
        if (inst == null) return;
        // With keepInventory, nothing drops and the level stays. Otherwise the normal drops apply,
        // and the manager is told about the death either way.
        if (inst.type.keepInventory) {
            e.setKeepInventory(true);
            e.setKeepLevel(true);
            e.getDrops().clear();
            e.setDroppedExp(0);
        }
        manager.onPlayerDeath(p);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        // Leaves the instance first and then the party, so a quitting player is removed from both.
        if (manager.instanceOf(p) != null) manager.leave(p);
        manager.leaveParty(p);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        DungeonInstance inst = manager.instanceOf(e.getPlayer());
        if (inst != null && inst.world != null) {
            // Respawns at the checkpoint, or at the instance world's spawn if there is none.
            e.setRespawnLocation(inst.spawnPoint() != null ? inst.spawnPoint() : inst.world.getSpawnLocation());
        }
    }

    // 副本内禁止破坏 / 放置方块
    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        // Build protection applies only while the manager's protectBuild switch is on.
        if (!manager.protectBuild()) return;
        Player p = e.getPlayer();
        if (manager.instanceOf(p) != null) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (!manager.protectBuild()) return;
        Player p = e.getPlayer();
        if (manager.instanceOf(p) != null) e.setCancelled(true);
    }

    // 副本世界内禁止爆炸破坏
    @EventHandler(ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) {
        if (manager.instanceByWorld(e.getEntity().getWorld()) != null) {
            // Emptying blockList keeps the explosion itself but stops it breaking blocks.
            e.blockList().clear();
        }
    }

    // 副本内禁止传送门 / 禁止被非法传送出世界
    @EventHandler(ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent e) {
        Player p = e.getPlayer();
        if (manager.instanceOf(p) != null) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        Player p = e.getPlayer();
        DungeonInstance inst = manager.instanceOf(p);
        if (inst == null || inst.world == null || inst.ending) return;
        if (e.getTo() == null) return;
        // Only teleports into another world are checked. Those with cause PLUGIN or UNKNOWN pass,
        // as does the plugin-cause teleport(Location) used by restorePlayer, while command or
        // ender pearl teleports out are cancelled.
        if (!e.getTo().getWorld().equals(inst.world) && e.getCause() != PlayerTeleportEvent.TeleportCause.PLUGIN
                && e.getCause() != PlayerTeleportEvent.TeleportCause.UNKNOWN) {
            // 拦截非插件传送出世界
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        DungeonInstance inst = manager.instanceOf(p);
        if (inst == null || inst.ending) return;
        // Any move to another world that got past onTeleport while not ending ends with leave.
        if (inst.world != null && !p.getWorld().equals(inst.world)) {
            // 被其他插件 tp 出世界 → 离副本（视为逃离）
            manager.leave(p);
        }
    }

    // 副本内关闭 PvP，避免队友误伤中断副本
    @EventHandler(ignoreCancelled = true)
    public void onPvP(EntityDamageByEntityEvent e) {
        // Only direct hits from one player on another are cancelled, and only when both share the
        // same instance. Projectiles have a non-player damager and are not stopped here.
        if (!(e.getEntity() instanceof Player)) return;
        Player victim = (Player) e.getEntity();
        Player damager = null;
        if (e.getDamager() instanceof Player) damager = (Player) e.getDamager();
        if (damager == null) return;
        DungeonInstance a = manager.instanceOf(victim);
        DungeonInstance b = manager.instanceOf(damager);
        if (a != null && a == b) {
            e.setCancelled(true);
        }
    }

    // 副本内观战模式的玩家禁止丢物品
    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        Player p = e.getPlayer();
        DungeonInstance inst = manager.instanceOf(p);
        if (inst != null && p.getGameMode() == GameMode.SPECTATOR) {
            e.setCancelled(true);
        }
    }
}
