/*
 * Applies world-wide protection rules through Bukkit event handlers, but only while the
 * "worldprotect" module is active and the event's world matches the configured world list. Block
 * placing and breaking by anyone other than a server admin is cancelled unless the player may
 * build at that spot in a claim, plot or island. Other handlers cancel player PvP, natural monster
 * spawns, fire, farmland trampling and void damage, or empty an explosion's block list. Each
 * handler checks module state, world and its own config toggle on every event, so config changes
 * apply without re-registering the listener.
 */
package com.selmetix.world;

import com.selmetix.SelmeTix;
import com.selmetix.claim.Claim;
import com.selmetix.claim.ClaimManager;
import com.selmetix.claim.TrustLevel;
import com.selmetix.plot.Plot;
import com.selmetix.plot.PlotManager;
import com.selmetix.skyblock.Island;
import com.selmetix.skyblock.IslandManager;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public final class WorldProtectListener implements Listener {
    private final SelmeTix plugin;
    private final ClaimManager claims;
    private final PlotManager plots;

    public WorldProtectListener(SelmeTix plugin, ClaimManager claims, PlotManager plots) {
        this.plugin = plugin;
        this.claims = claims;
        this.plots = plots;
    }

    private boolean enabled() {
        return plugin.moduleActive("worldprotect");
    }

    /**
     * A null location or a location with no world returns false, so every handler that calls this
     * skips the event.
     */
    private boolean worldOk(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        // A blank value or "*" covers every world; otherwise a list of world names
        String raw = plugin.getConfig().getString("modules.worldprotect.worlds", "*");
        if (raw == null || raw.isBlank() || raw.trim().equals("*")) {
            return true;
        }
        // The set is rebuilt on each call. For example, "world, world_nether;skyblock" splits on
        // commas, semicolons and whitespace into {world, world_nether, skyblock}. The match
        // against the world name is exact and case-sensitive.
        Set<String> set = new HashSet<>();
        for (String p : raw.split("[,;\\s]+")) {
            if (!p.isBlank()) {
                set.add(p.trim());
            }
        }
        return set.contains(loc.getWorld().getName());
    }

    private boolean isServerAdmin(Player p) {
        return AdminAccess.isServerAdmin(p);
    }

    /**
     * Checks claims, then plots, then islands, and the first source that grants build rights
     * returns true. A source is skipped when its exempt toggle is off (each defaults to true),
     * when its manager is null, or when the manager is disabled. A location that none of them
     * covers returns false, which means the action is denied.
     */
    private boolean exemptBuild(Player player, Location loc) {
        if (plugin.getConfig().getBoolean("modules.worldprotect.exempt-claims", true) && claims != null && claims.enabled()) {
            Claim c = claims.getClaimAt(loc);
            if (c != null && c.can(player, TrustLevel.BUILD)) {
                return true;
            }
        }
        if (plugin.getConfig().getBoolean("modules.worldprotect.exempt-plots", true) && plots != null && plots.enabled()) {
            Plot p = plots.getPlotAt(loc);
            if (p != null && p.canBuild(player)) {
                return true;
            }
        }
        if (plugin.getConfig().getBoolean("modules.worldprotect.exempt-islands", true) && plugin.getIslandManager() != null
                && plugin.getIslandManager().enabled()) {
            IslandManager im = plugin.getIslandManager();
            Island is = im.getIslandAt(loc);
            if (is != null && is.canBuild(player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * HIGH priority with ignoreCancelled means this handler runs after LOW and NORMAL handlers and
     * never sees events they already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (!enabled() || !worldOk(e.getBlock().getLocation())) {
            return;
        }
        if (!plugin.getConfig().getBoolean("modules.worldprotect.deny-build", true)) {
            return;
        }
        if (isServerAdmin(e.getPlayer())) {
            return;
        }
        // Admins return early above, so the region lookups here run only for ordinary players.
        if (exemptBuild(e.getPlayer(), e.getBlock().getLocation())) {
            return;
        }
        e.setCancelled(true);
        MessageUtil.send(e.getPlayer(), "&c世界保护：此世界仅服务器管理员可放置。");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (!enabled() || !worldOk(e.getBlock().getLocation())) {
            return;
        }
        if (!plugin.getConfig().getBoolean("modules.worldprotect.deny-break", true)) {
            return;
        }
        if (isServerAdmin(e.getPlayer())) {
            return;
        }
        if (exemptBuild(e.getPlayer(), e.getBlock().getLocation())) {
            return;
        }
        e.setCancelled(true);
        MessageUtil.send(e.getPlayer(), "&c世界保护：此世界仅服务器管理员可破坏。");
    }

    /**
     * PvP blocking is opt-in because deny-pvp defaults to false. The victim's world decides
     * whether the rule applies; the attacker's world does not.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPvp(EntityDamageByEntityEvent e) {
        if (!enabled()) {
            return;
        }
        if (!(e.getEntity() instanceof Player victim)) {
            return;
        }
        if (!worldOk(victim.getLocation())) {
            return;
        }
        if (!plugin.getConfig().getBoolean("modules.worldprotect.deny-pvp", false)) {
            return;
        }
        // The attacker is the damaging player or the player who shot the projectile. Damage from
        // mobs or from projectiles with no player shooter leaves atk null and passes through.
        Player atk = null;
        if (e.getDamager() instanceof Player p) {
            atk = p;
        } else if (e.getDamager() instanceof Projectile proj && proj.getShooter() instanceof Player p2) {
            atk = p2;
        }
        if (atk == null) {
            return;
        }
        if (isServerAdmin(atk)) {
            return;
        }
        e.setCancelled(true);
        MessageUtil.send(atk, "&c世界保护：禁止 PvP。");
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent e) {
        if (!enabled()) {
            return;
        }
        if (!worldOk(e.getLocation())) {
            return;
        }
        if (!plugin.getConfig().getBoolean("modules.worldprotect.deny-mob-spawn", false)) {
            return;
        }
        // Only Monster entities are affected; animals and other creatures spawn normally.
        if (!(e.getEntity() instanceof Monster)) {
            return;
        }
        // CUSTOM and SPAWNER_EGG spawns are let through, so plugin-spawned and egg-spawned
        // monsters still appear when natural spawning is blocked.
        if (e.getSpawnReason() == CreatureSpawnEvent.SpawnReason.CUSTOM ||
            e.getSpawnReason() == CreatureSpawnEvent.SpawnReason.SPAWNER_EGG) {
            return;
        }
        e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) {
        if (!enabled()) {
            return;
        }
        if (e.getLocation() == null || !worldOk(e.getLocation())) {
            return;
        }
        if (!plugin.getConfig().getBoolean("modules.worldprotect.deny-explode", true)) {
            return;
        }
        // The event is not cancelled, so the explosion still happens and deals damage, but
        // emptying the list leaves every block intact.
        e.blockList().clear();
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent e) {
        if (!enabled() || !worldOk(e.getBlock().getLocation())) {
            return;
        }
        // Fire spread burning blocks shares the deny-fire toggle with onIgnite, so one setting
        // controls both.
        if (plugin.getConfig().getBoolean("modules.worldprotect.deny-fire", true)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent e) {
        if (!enabled() || !worldOk(e.getBlock().getLocation())) {
            return;
        }
        // There is no admin check, so any ignition in a protected world is cancelled while
        // deny-fire is on, whatever the source.
        if (plugin.getConfig().getBoolean("modules.worldprotect.deny-fire", true)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onTrample(PlayerInteractEvent e) {
        if (!enabled() || e.getClickedBlock() == null) {
            return;
        }
        if (!worldOk(e.getClickedBlock().getLocation())) {
            return;
        }
        if (!plugin.getConfig().getBoolean("modules.worldprotect.deny-trample", true)) {
            return;
        }
        // A substring match on the material name catches FARMLAND and also the name SOIL.
        String n = e.getClickedBlock().getType().name().toUpperCase(Locale.ROOT);
        if (n.contains("FARMLAND") || n.contains("SOIL")) {
            if (!isServerAdmin(e.getPlayer())) {
                // Only PHYSICAL actions, meaning stepping on the block, are cancelled; clicking
                // farmland still goes through.
                if (e.getAction().name().contains("PHYSICAL")) {
                    e.setCancelled(true);
                }
            }
        }
    }

    /**
     * This covers non-player entities converting farmland and has no admin check. It shares the
     * deny-trample toggle with onTrample.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onCrop(EntityChangeBlockEvent e) {
        if (!enabled() || !worldOk(e.getBlock().getLocation())) {
            return;
        }
        if (!plugin.getConfig().getBoolean("modules.worldprotect.deny-trample", true)) {
            return;
        }
        String n = e.getBlock().getType().name().toUpperCase(Locale.ROOT);
        // Any entity changing a farmland block is cancelled here, whatever the entity's type.
        if (n.contains("FARMLAND") || n.contains("SOIL")) {
            e.setCancelled(true);
        }
    }

    /**
     * HIGH priority runs after NORMAL handlers. The void rescue is opt-in because deny-void-damage
     * defaults to false.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVoid(EntityDamageEvent e) {
        if (!enabled()) {
            return;
        }
        if (!(e.getEntity() instanceof Player player)) {
            return;
        }
        if (!plugin.getConfig().getBoolean("modules.worldprotect.deny-void-damage", false)) {
            return;
        }
        if (!worldOk(player.getLocation())) {
            return;
        }
        // Only VOID damage is handled; falls, mobs and every other cause pass through.
        if (e.getCause() != EntityDamageEvent.DamageCause.VOID) {
            return;
        }
        // The damage is cancelled before the teleport. The player is sent to the spawn of the
        // world they are currently in, not to a spawn set in config.
        e.setCancelled(true);
        var spawn = player.getWorld().getSpawnLocation();
        player.teleport(spawn);
        MessageUtil.send(player, "&a世界保护：已从虚空拉回出生点。");
    }
}
