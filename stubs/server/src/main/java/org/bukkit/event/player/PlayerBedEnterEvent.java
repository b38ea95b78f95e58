// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** Stand-in for the Bukkit API type of the same name. */
public class PlayerBedEnterEvent extends PlayerEvent implements org.bukkit.event.Cancellable {
    private final BedEnterResult bedEnterResult;
    private boolean cancel;

    public PlayerBedEnterEvent(Player who, Block bed, BedEnterResult bedEnterResult) {
        super(who);
        this.bedEnterResult = bedEnterResult;
    }

    public BedEnterResult getBedEnterResult() { return bedEnterResult; }

    /**
     * Starts false for every result here, unlike Bukkit, where a result other than OK counts as
     * cancelled by default.
     */
    @Override public boolean isCancelled() { return cancel; }

    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }

    /** Stand-in for the Bukkit API type of the same name. */
    public enum BedEnterResult { OK, NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, NOT_SAFE, OTHER_PROBLEM }
}
