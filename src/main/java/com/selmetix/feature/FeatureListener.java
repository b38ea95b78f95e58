package com.selmetix.feature;

import com.selmetix.SelmeTix;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Wither;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/** 世界规则：出生点保护、防爆、死亡不掉落、进服欢迎（设置由面板写入）。 */
public final class FeatureListener implements Listener {

    private final SelmeTix plugin;

    public FeatureListener(SelmeTix plugin) {
        this.plugin = plugin;
    }

    // ---- 出生点保护 ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        spawnProtect(event.getPlayer(), event.getBlock().getLocation(), event);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        spawnProtect(event.getPlayer(), event.getBlock().getLocation(), event);
    }

    /**
     * A square of side 2 × radius + 1 around the spawn of the main (first) world, all heights, as
     * vanilla spawn protection; server admins are exempt.
     */
    private void spawnProtect(Player player, Location loc, Cancellable event) {
        if (!plugin.moduleActive("spawnprotect") || loc.getWorld() != Bukkit.getWorlds().get(0)) return;
        int radius = plugin.getConfig().getInt("modules.spawnprotect.radius", 16);
        Location spawn = loc.getWorld().getSpawnLocation();
        if (Math.abs(loc.getBlockX() - spawn.getBlockX()) > radius
                || Math.abs(loc.getBlockZ() - spawn.getBlockZ()) > radius) return;
        if (AdminAccess.isServerAdmin(player)) return;
        event.setCancelled(true);
        MessageUtil.send(player, "&c出生点保护范围内不能修改方块。");
    }

    // ---- 防爆：只保住方块，爆炸照常发生 ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        if (!plugin.moduleActive("explosion")) return;
        Entity e = event.getEntity();
        String key = e instanceof Creeper ? "block-creeper"
                : e instanceof TNTPrimed ? "block-tnt"
                : e instanceof Wither || e instanceof WitherSkull ? "block-wither" : null;
        if (key != null && plugin.getConfig().getBoolean("modules.explosion." + key, true)) {
            event.blockList().clear();
        }
    }

    // ---- 死亡不掉落 ----
    @EventHandler(priority = EventPriority.HIGH)
    public void onDeath(PlayerDeathEvent event) {
        if (!plugin.moduleActive("keepinventory")) return;
        event.setKeepInventory(true);
        event.getDrops().clear();
        event.setKeepLevel(true);
        event.setDroppedExp(0);
    }

    // ---- 进服欢迎 ----
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!plugin.moduleActive("welcome")) return;
        String msg = plugin.getConfig().getString("modules.welcome.message", "&a欢迎 &f{player} &a来到服务器！");
        MessageUtil.sendRaw(event.getPlayer(), msg.replace("{player}", event.getPlayer().getName()));
    }
}
