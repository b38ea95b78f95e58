// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for the Bukkit API type of the same name. */
public abstract class PlayerEvent extends org.bukkit.event.Event {
    protected Player player;

    public PlayerEvent(Player who) { this.player = who; }

    public PlayerEvent(Player who, boolean async) {
        super(async);
        this.player = who;
    }

    public final Player getPlayer() { return player; }
}
