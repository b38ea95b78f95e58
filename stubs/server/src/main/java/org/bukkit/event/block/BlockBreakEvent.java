// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** Stand-in for the Bukkit API type of the same name. */
public class BlockBreakEvent extends BlockEvent implements org.bukkit.event.Cancellable {
    private final Player player;
    private boolean dropItems = true;
    private int exp;
    private boolean cancel;

    public BlockBreakEvent(Block theBlock, Player player) {
        super(theBlock);
        this.player = player;
    }

    public Player getPlayer() { return player; }

    public void setDropItems(boolean dropItems) { this.dropItems = dropItems; }

    public boolean isDropItems() { return dropItems; }

    public void setExpToDrop(int exp) { this.exp = exp; }

    @Override public boolean isCancelled() { return cancel; }

    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
