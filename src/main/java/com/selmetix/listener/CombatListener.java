package com.selmetix.listener;

import com.selmetix.SelmeTix;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

public final class CombatListener implements Listener {

    private final SelmeTix plugin;

    public CombatListener(final SelmeTix plugin) {
        this.plugin = plugin;
    }

    /**
     * Only a player's direct melee hit is checked: sweeps hit several entities at once and
     * projectiles have no reach or aim to measure.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(final EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)
                || event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
            return;
        }
        final var data = plugin.getDataManager().get(player.getUniqueId());
        final var checks = plugin.getCheckManager();
        checks.reach().handle(player, data, event);
        checks.killAura().handle(player, data, event);
        checks.criticals().handle(player, data, event);
    }
}
