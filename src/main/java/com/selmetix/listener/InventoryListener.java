/*
 * Keeps the inventory-open flag in each player's data current. An open sets the flag and a close
 * clears it, and only events whose viewer is a Player are handled.
 */
package com.selmetix.listener;

import com.selmetix.SelmeTix;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;

public final class InventoryListener implements Listener {

    private final SelmeTix plugin;

    public InventoryListener(final SelmeTix plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs at MONITOR and skips cancelled opens, so the flag is set only for an open that no other
     * handler has blocked.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(final InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player player) {
            final var data = plugin.getDataManager().get(player.getUniqueId());
            data.setInventoryOpen(true);
        }
    }

    /**
     * Has no priority or cancel filter, so every close by a player clears the flag.
     */
    @EventHandler
    public void onClose(final InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) {
            final var data = plugin.getDataManager().get(player.getUniqueId());
            data.setInventoryOpen(false);
        }
    }
}
