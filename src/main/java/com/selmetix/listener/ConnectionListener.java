package com.selmetix.listener;

import com.selmetix.SelmeTix;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class ConnectionListener implements Listener {

    private final SelmeTix plugin;

    public ConnectionListener(final SelmeTix plugin) {
        this.plugin = plugin;
    }

    /**
     * Starts the join grace of Check.shouldCheck (3000 ms from the join time) and uses the join
     * spot as the first setback.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(final PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        final var data = plugin.getDataManager().get(player.getUniqueId());
        data.setJoinTime(System.currentTimeMillis());
        data.setSetbackLocation(player.getLocation().clone());
        data.setLastLocation(player.getLocation().clone());
        if (plugin.getEconomyService() != null) plugin.getEconomyService().ensureStarter(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        plugin.getDataManager().remove(event.getPlayer().getUniqueId());
    }
}
