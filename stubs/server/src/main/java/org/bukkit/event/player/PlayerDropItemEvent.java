// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;

/** Stand-in for the Bukkit API type of the same name. */
public class PlayerDropItemEvent extends PlayerEvent implements org.bukkit.event.Cancellable {
    private boolean cancel;

    /**
     * The dropped item is discarded here, so unlike Bukkit there is no getItemDrop.
     */
    public PlayerDropItemEvent(Player player, Item drop) {
        super(player);
    }

    @Override public boolean isCancelled() { return cancel; }

    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
