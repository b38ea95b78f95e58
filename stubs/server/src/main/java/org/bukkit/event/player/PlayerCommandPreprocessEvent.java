// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for the Bukkit API type of the same name: the message is the whole command line, with its "/". */
public class PlayerCommandPreprocessEvent extends PlayerEvent implements org.bukkit.event.Cancellable {
    private boolean cancel;
    private String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() { return message; }

    /**
     * Stores any string here, unlike Bukkit, which rejects a null or empty command.
     */
    public void setMessage(String command) { this.message = command; }

    @Override public boolean isCancelled() { return cancel; }

    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
