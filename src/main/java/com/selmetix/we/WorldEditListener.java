/*
 * Connects player input to WorldEditLite. A left or right click on a block while holding the wand
 * sets corner 1 or corner 2, and chat commands starting with "//" go to handleSlash. Both paths go
 * through allowed(), which requires the worldedit module to be active and the player to have one
 * of three permissions or be op. The listener cancels each event it acts on, so the server never
 * processes that click or command as normal.
 */
package com.selmetix.we;

import com.selmetix.SelmeTix;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/** Wand click + //cmd interception. */
public final class WorldEditListener implements Listener {
    private final SelmeTix plugin;
    private final WorldEditLite we;

    public WorldEditListener(SelmeTix plugin, WorldEditLite we) {
        this.plugin = plugin;
        this.we = we;
    }

    private boolean allowed(Player p) {
        if (!plugin.moduleActive("worldedit")) {
            return false;
        }
        return p.hasPermission("selmetix.admin") || p.hasPermission("selmetix.we")
                || p.hasPermission("selmetix.worldedit") || p.isOp();
    }

    /**
     * ignoreCancelled=false lets wand clicks set corners even when another handler has already
     * cancelled the interaction.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent e) {
        if (e.getHand() != null && e.getHand() != EquipmentSlot.HAND) {
            return; // ignore offhand
        }
        Player p = e.getPlayer();
        if (!allowed(p)) {
            return;
        }
        if (!we.isWand(p.getInventory().getItemInMainHand())) {
            return;
        }
        Action a = e.getAction();
        if (a != Action.LEFT_CLICK_BLOCK && a != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        if (e.getClickedBlock() == null) {
            return;
        }
        e.setCancelled(true); // suppress the normal block interaction
        if (a == Action.LEFT_CLICK_BLOCK) {
            we.setPos1(p, e.getClickedBlock().getLocation());
        } else {
            we.setPos2(p, e.getClickedBlock().getLocation());
        }
        // The interaction was cancelled above, so the inventory is resent to creative-mode
        // players.
        if (p.getGameMode() == GameMode.CREATIVE) {
            p.updateInventory();
        }
    }

    /**
     * LOWEST runs before other handlers, so a "//" line is claimed and cancelled before anything
     * else sees it.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        String msg = e.getMessage();
        if (msg == null || !msg.startsWith("//")) {
            return;
        }
        // While the module is off, "//" lines pass through untouched instead of drawing the
        // permission error.
        if (!plugin.moduleActive("worldedit")) {
            return;
        }
        Player p = e.getPlayer();
        if (!allowed(p)) {
            p.sendMessage("§c没有创世神权限 (selmetix.we)。");
            e.setCancelled(true);
            return;
        }
        // Cancelling stops the server from also dispatching the raw "//" text as an ordinary
        // command.
        e.setCancelled(true);
        we.handleSlash(p, msg);
    }
}
