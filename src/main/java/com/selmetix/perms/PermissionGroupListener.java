/*
 * Connects Bukkit player events to PermissionGroupService: a join applies the player's group after
 * a short delay, a quit drops the player's attachment, and a chat message gets the group's colored
 * prefix put in front of its format.
 */
package com.selmetix.perms;

import com.selmetix.SelmeTix;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PermissionGroupListener implements Listener {
    private final SelmeTix plugin;
    private final PermissionGroupService service;

    public PermissionGroupListener(SelmeTix plugin, PermissionGroupService service) {
        this.plugin = plugin;
        this.service = service;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        // 延迟 5 tick 后再应用权限组
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The player may quit within the 5 ticks; without this check apply would add an
            // attachment after onQuit already cleared it, and that attachment would stay in the
            // service's map.
            if (e.getPlayer().isOnline()) service.onJoin(e.getPlayer());
        }, 5L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) { service.onQuit(e.getPlayer().getUniqueId()); }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent e) {
        if (!service.enabled() || !service.chatPrefix()) return;
        String prefix = service.coloredPrefix(e.getPlayer());
        if (prefix == null || prefix.isEmpty()) return;
        // 转义 % ，避免破坏 format 占位符
        String safe = prefix.replace("%", "%%");
        e.setFormat(safe + e.getFormat());
    }
}
