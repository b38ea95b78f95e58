/*
 * Sends each block break that is still uncancelled at HIGH priority to the fast-break check,
 * together with the breaking player's data, which is looked up by UUID.
 */
package com.selmetix.listener;

import com.selmetix.SelmeTix;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public final class BreakListener implements Listener {

    private final SelmeTix plugin;

    public BreakListener(final SelmeTix plugin) {
        this.plugin = plugin;
    }

    /**
     * With ignoreCancelled set, the check never sees a break that a lower-priority handler has
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(final BlockBreakEvent event) {
        final var data = plugin.getDataManager().get(event.getPlayer().getUniqueId());
        plugin.getCheckManager().fastBreak().handle(event.getPlayer(), data, event);
    }
}
