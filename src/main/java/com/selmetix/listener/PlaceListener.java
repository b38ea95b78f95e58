/*
 * Sends each block placement that is still uncancelled at HIGH priority to the scaffold check,
 * along with the placing player's data looked up by UUID.
 */
package com.selmetix.listener;

import com.selmetix.SelmeTix;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

public final class PlaceListener implements Listener {

    private final SelmeTix plugin;

    public PlaceListener(final SelmeTix plugin) {
        this.plugin = plugin;
    }

    /**
     * With ignoreCancelled set, placements already cancelled by lower-priority handlers never
     * reach the check.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(final BlockPlaceEvent event) {
        final var data = plugin.getDataManager().get(event.getPlayer().getUniqueId());
        plugin.getCheckManager().scaffold().handle(event.getPlayer(), data, event);
    }
}
