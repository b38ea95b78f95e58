/*
 * Feeds player movement into the movement checks and keeps the per-player position state they
 * read. Each move that changes position runs thirteen checks in a fixed order. After that it
 * records the last location and, when the player is on the ground, a setback location. Teleports,
 * velocity changes and damage reset or adjust that same state (setback, last location, air ticks,
 * fall distance and the fall-damage flag), so later moves are judged from the new situation.
 */
package com.selmetix.listener;

import com.selmetix.SelmeTix;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;

public final class MovementListener implements Listener {

    private final SelmeTix plugin;

    public MovementListener(final SelmeTix plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(final PlayerMoveEvent event) {
        final Player player = event.getPlayer();
        if (event.getTo() == null) {
            return;
        }
        // A move that only turns the head leaves x, y and z equal. It is skipped, so it neither
        // runs checks nor updates the stored locations.
        if (event.getFrom().getX() == event.getTo().getX()
                && event.getFrom().getY() == event.getTo().getY()
                && event.getFrom().getZ() == event.getTo().getZ()) {
            return;
        }

        final var data = plugin.getDataManager().get(player.getUniqueId());
        final var checks = plugin.getCheckManager();

        // Nothing between these calls tests isCancelled, so every check runs even if an earlier
        // one cancelled the event. Reordering the calls changes which check sees whose state
        // changes first.
        checks.timer().handle(player, data, event);
        checks.speed().handle(player, data, event);
        checks.fly().handle(player, data, event);
        checks.noFall().onMove(player, data, event);
        checks.jesus().handle(player, data, event);
        checks.inventoryMove().handle(player, data, event);
        checks.velocity().handle(player, data, event);
        checks.noSlow().handle(player, data, event);
        checks.step().handle(player, data, event);
        checks.phase().handle(player, data, event);
        checks.spider().handle(player, data, event);
        checks.airJump().handle(player, data, event);
        checks.vehicleFly().handle(player, data, event);

        // A setback point is only taken from an uncancelled move while the server reports the
        // player on the ground. The last location is updated whatever the outcome, even for a
        // cancelled move.
        if (!event.isCancelled() && player.isOnGround()) {
            data.setSetbackLocation(event.getTo().clone());
        }
        data.setLastLocation(event.getTo().clone());
    }

    /**
     * No ignoreCancelled is set, so this also runs for teleports that another handler cancels.
     * Resetting the locations and the air and fall counters makes the next move measured from the
     * destination.
     */
    @EventHandler
    public void onTeleport(final PlayerTeleportEvent event) {
        final var data = plugin.getDataManager().get(event.getPlayer().getUniqueId());
        if (event.getTo() != null) {
            data.setSetbackLocation(event.getTo().clone());
            data.setLastLocation(event.getTo().clone());
            data.setAirTicks(0);
            data.setFallDistanceServer(0);
        }
    }

    @EventHandler
    public void onVelocity(final PlayerVelocityEvent event) {
        final var data = plugin.getDataManager().get(event.getPlayer().getUniqueId());
        // The vector is cloned, so the stored copy does not share the event's object. Air ticks
        // restart before the velocity check is told about the new push.
        data.setLastVelocity(event.getVelocity().clone());
        data.setAirTicks(0);
        plugin.getCheckManager().velocity().onVelocity(event.getPlayer(), data, event.getVelocity());
    }

    @EventHandler
    public void onDamage(final EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        final var data = plugin.getDataManager().get(player.getUniqueId());
        // The no-fall check sees every damage event. Entity attacks, sweep attacks and projectiles
        // additionally restart the air-tick count.
        plugin.getCheckManager().noFall().onDamage(player, data, event);
        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK
                || event.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK
                || event.getCause() == EntityDamageEvent.DamageCause.PROJECTILE) {
            data.setAirTicks(0);
        }
    }

    /**
     * MONITOR without ignoreCancelled runs after all other handlers and still receives cancelled
     * events. The explicit isCancelled test means only fall damage that actually applies sets the
     * flag.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDamageMonitor(final EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) {
            return;
        }
        final var data = plugin.getDataManager().get(player.getUniqueId());
        if (!event.isCancelled()) {
            data.setFallDamageTaken(true);
        }
    }
}
