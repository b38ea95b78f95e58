/*
 * Applies minigame rules to Bukkit events for players who belong to a MinigameManager session, and
 * leaves players outside any session untouched. Each handler first looks up the player's session
 * with manager.sessionOf. It then cancels the event, changes its damage or drops, or lets it
 * through, based on the session's phase and MinigameType. Hits, lethal damage, block breaks,
 * building, right-click trades and quits are passed on to the manager. onFall and onAnyDamage run
 * at NORMAL priority, before onFatal at HIGH, so a cancellation there skips onFatal through
 * ignoreCancelled.
 */
package com.selmetix.minigame;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class MinigameListener implements Listener {

    /**
     * The listener's only state; every session lookup and all game logic go through this manager.
     */
    private final MinigameManager manager;

    public MinigameListener(MinigameManager manager) {
        this.manager = manager;
    }

    // ─────────────────────────── 战斗 ───────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent e) {
        // Only player victims matter; hits on other entities pass through unchanged.
        if (!(e.getEntity() instanceof Player victim)) return;
        // Resolved to the attacking player, or to the player who shot the projectile; non-player
        // sources leave it null.
        Player damager = null;
        if (e.getDamager() instanceof Player p) damager = p;
        else if (e.getDamager() instanceof Projectile proj && proj.getShooter() instanceof Player p) damager = p;
        // This runs before the same-session check, so a snowball from a running Spleef player is
        // set to 0.1 damage even when the victim is in no session or another one.
        if (e.getDamager() instanceof Snowball && damager != null) {
            MinigameSession damagerSession = manager.sessionOf(damager);
            if (damagerSession != null && damagerSession.type == MinigameType.SPLEEF && damagerSession.phase == MinigameSession.Phase.RUNNING) {
                e.setDamage(0.1);
            }
        }
        if (damager == null) return;
        MinigameSession s = manager.sessionOf(damager);
        // Both players must share one session; a victim outside it makes sessionOf return
        // something other than s.
        if (s == null || manager.sessionOf(victim) != s) return; // 非同场玩家不处理
        // 非运行阶段或复活缓冲期间禁止造成伤害
        if (s.phase != MinigameSession.Phase.RUNNING) {
            e.setCancelled(true);
            return;
        }
        // A player in the respawn buffer can neither take nor deal hits.
        if (s.respawning.contains(victim.getUniqueId()) || s.respawning.contains(damager.getUniqueId())) {
            e.setCancelled(true);
            return;
        }
        // Spleef returns here, so its hits never reach manager.onDamage.
        if (s.type == MinigameType.SPLEEF) {
            // 掘一死战：非雪球的攻击一律取消，雪球命中不造成伤害
            if (!(e.getDamager() instanceof Snowball)) {
                e.setCancelled(true);
            } else {
                e.setDamage(0.0);
            }
            return;
        }
        // HS / 相扑 / 烫手山芋：伤害清零（不掉血），仍交由 manager 处理命中
        if (s.type == MinigameType.SUMO || s.type == MinigameType.HOTPOTATO || s.type == MinigameType.HIDESEEK) {
            e.setDamage(0.0);
        }
        manager.onDamage(damager, victim, e.getDamage());
    }

    /**
     * 战斗模式（SKYWARS / BEDWARS / UHC）下：
     * <ul>
     *   <li>按 {@link EntityDamageEvent#getFinalDamage()}（护甲/保护结算后）判断是否致命；</li>
     *   <li>仅当<b>实际</b>扣血后生命 ≤ 0 才判定淘汰；</li>
     *   <li>{@code getFinalDamage()} 调用失败时回退原伤害。</li>
     * </ul>
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFatal(EntityDamageEvent e) {
        // Receives every damage type, including EntityDamageByEntityEvent, which is a subclass.
        if (!(e.getEntity() instanceof Player p)) return;
        MinigameSession s = manager.sessionOf(p);
        if (s == null) return;
        // This comes before the type check, so in every mode a session player takes no damage of
        // any cause while WAITING, COUNTDOWN or ENDING.
        if (s.phase != MinigameSession.Phase.RUNNING) { e.setCancelled(true); return; }
        if (!s.type.isCombatMode()) return;
        if (s.respawning.contains(p.getUniqueId())) { e.setCancelled(true); return; }
        double finalDmg;
        try {
            finalDmg = e.getFinalDamage();
        } catch (Throwable t) {
            finalDmg = e.getDamage();
        }
        // Example: health 6.0 and final damage 6.0 give 0, which is fatal; final damage 5.5 leaves
        // 0.5, so vanilla damage goes ahead.
        if (p.getHealth() - finalDmg > 0) return; // 未致命
        // Cancelling keeps the vanilla death from happening and leaves the player's health as it
        // was; handleFatal takes over from here.
        e.setCancelled(true); // 阻止默认死亡，由插件接管淘汰
        Player killer = null;
        // Killer resolution mirrors onDamage; environmental causes such as lava or the void give a
        // null killer.
        if (e instanceof EntityDamageByEntityEvent ed) {
            if (ed.getDamager() instanceof Player k) killer = k;
            else if (ed.getDamager() instanceof Projectile proj && proj.getShooter() instanceof Player k) killer = k;
        }
        // The void gets its own reason text; every other cause uses the generic defeat text.
        String reason = e.getCause() == EntityDamageEvent.DamageCause.VOID ? "掉入虚空" : "战败";
        manager.handleFatal(p, killer, reason);
    }

    /** 相扑模式取消摔落伤害。 */
    @EventHandler(ignoreCancelled = true)
    public void onFall(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        MinigameSession s = manager.sessionOf(p);
        if (s == null) return;
        // Checked in any phase, but only for Sumo.
        if (e.getCause() == EntityDamageEvent.DamageCause.FALL && s.type == MinigameType.SUMO) {
            e.setCancelled(true);
        }
    }

    // ─────────────────────────── 方块 ───────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        MinigameSession s = manager.sessionOf(e.getPlayer());
        if (s == null) return;
        // No block can be broken outside RUNNING, whatever the mode.
        if (s.phase != MinigameSession.Phase.RUNNING) { e.setCancelled(true); return; }
        // The break goes ahead; manager.onBreak's return value is ignored here, and drops are
        // turned off so broken floor yields no items.
        if (s.type == MinigameType.SPLEEF) {
            // 掘一死战：破坏交由 manager 处理，不给掉落物
            manager.onBreak(e.getPlayer(), e.getBlock());
            e.setDropItems(false);
            return;
        }
        // If the manager reports the bed as handled, the vanilla break is cancelled and the
        // manager deals with it. Otherwise the break goes ahead with normal drops.
        if (s.type == MinigameType.BEDWARS && isBed(e.getBlock().getType())) {
            boolean handled = manager.onBreak(e.getPlayer(), e.getBlock());
            if (handled) {
                e.setCancelled(true);
                e.setDropItems(false);
            }
            return;
        }
        // 战斗模式（空岛/起床/UHC）：允许挖方块并掉落物品
        if (s.type.isCombatMode()) {
            // Forces drops on in case an earlier handler turned them off.
            e.setDropItems(true);
            return;
        }
        // Hide-and-seek, Sumo and Hot Potato may never break blocks.
        e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        MinigameSession s = manager.sessionOf(e.getPlayer());
        if (s == null) return;
        // Building rules come entirely from allowBuild and are checked in every phase.
        if (!manager.allowBuild(e.getPlayer())) e.setCancelled(true);
    }

    /** 起床战争：右键尝试交易，成功则取消本次交互。 */
    @EventHandler(ignoreCancelled = true)
    public void onTrade(PlayerInteractEvent e) {
        // PlayerInteractEvent can fire once for each hand, so filtering to the main hand keeps one
        // click from trading twice.
        if (e.getHand() != EquipmentSlot.HAND) return; // 只处理主手
        if (e.getAction() != Action.RIGHT_CLICK_AIR
            && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // There is no session check here; tryBedWarsTrade runs on every main-hand right-click and
        // decides eligibility itself.
        if (manager.tryBedWarsTrade(e.getPlayer())) e.setCancelled(true);
    }

    // ─────────────────────────── UHC ───────────────────────────

    /** UHC：取消自然回血。 */
    @EventHandler(ignoreCancelled = true)
    public void onRegen(EntityRegainHealthEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        MinigameSession s = manager.sessionOf(p);
        if (s == null || s.type != MinigameType.UHC) return;
        EntityRegainHealthEvent.RegainReason r = e.getRegainReason();
        // SATIATED, REGEN and any reason whose name contains NATURAL are blocked; other reasons
        // such as potion healing still heal.
        if (r == EntityRegainHealthEvent.RegainReason.SATIATED
                || r == EntityRegainHealthEvent.RegainReason.REGEN
                || r.name().contains("NATURAL")) {
            e.setCancelled(true);
        }
    }

    // ─────────────────────────── 生命周期 ───────────────────────────

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Called on every quit, whether or not the player is in a session.
        manager.leave(e.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        // 战斗模式（空岛/起床/UHC）允许丢弃物品，其余模式禁止丢包
        MinigameSession s = manager.sessionOf(e.getPlayer());
        if (s == null) return;
        // Item dropping is blocked in every phase of non-combat modes.
        if (!s.type.isCombatMode()) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFood(FoodLevelChangeEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        MinigameSession s = manager.sessionOf(p);
        if (s == null) return;
        // 战斗模式（空岛/起床/UHC）允许正常掉饱食度；其余模式锁定
        if (!s.type.isCombatMode()) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onAnyDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        MinigameSession s = manager.sessionOf(p);
        if (s == null) return;
        // Runs at NORMAL priority, so a spectator's cancelled damage never reaches onFatal.
        if (p.getGameMode() == GameMode.SPECTATOR) {
            e.setCancelled(true);
        }
    }

    /**
     * Matches colored bed materials such as RED_BED, plus the names BED and BED_BLOCK; a null
     * material is not a bed.
     */
    private static boolean isBed(Material m) {
        if (m == null) return false;
        String n = m.name();
        return n.endsWith("_BED") || n.equals("BED") || n.equals("BED_BLOCK");
    }
}
