package com.selmetix.addon;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** 战斗标记：PvP 双方被标记若干秒，期间禁用传送类指令，标记中下线即死亡 */
public final class CombatTagService implements Listener {
    private static final List<String> BLOCKED = List.of("spawn", "home", "warp", "pwarp", "pw", "tpa", "tpahere",
            "tpaccept", "tpyes", "back", "rtp", "tpr", "wild");
    private final SelmeTix plugin;
    /** Player to the epoch ms when the tag ends. */
    private final Map<UUID, Long> tagged = new ConcurrentHashMap<>();

    public CombatTagService(SelmeTix plugin) {
        this.plugin = plugin;
        // Once a second, tells players whose tag has run out.
        Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::tick, 20L, 20L);
    }

    public boolean enabled() {
        return plugin.moduleActive("combattag");
    }

    private void tick() {
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Long> e : new ArrayList<>(tagged.entrySet())) {
            if (e.getValue() > now) continue;
            tagged.remove(e.getKey());
            Player p = Bukkit.getPlayer(e.getKey());
            if (p != null) MessageUtil.send(p, "&a你已脱离战斗");
        }
    }

    private void tag(Player p) {
        long secs = Math.max(1, plugin.getConfig().getInt("modules.combattag.seconds", 15));
        if (tagged.put(p.getUniqueId(), System.currentTimeMillis() + secs * 1000L) == null) {
            MessageUtil.send(p, "&c你已进入战斗状态 &7(" + secs + " 秒内请勿下线或传送)");
        }
    }

    private long secondsLeft(Player p) {
        Long until = tagged.get(p.getUniqueId());
        return until == null ? 0 : Math.max(0, (until - System.currentTimeMillis() + 999) / 1000);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!enabled() || !(e.getEntity() instanceof Player victim)) return;
        Player attacker = null;
        if (e.getDamager() instanceof Player p) attacker = p;
        else if (e.getDamager() instanceof Projectile pr && pr.getShooter() instanceof Player p) attacker = p;
        if (attacker == null || attacker.equals(victim)) return;
        tag(attacker);
        tag(victim);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        if (!enabled() || secondsLeft(e.getPlayer()) <= 0) return;
        String label = e.getMessage().substring(1).trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
        label = label.substring(label.indexOf(':') + 1);
        if (!BLOCKED.contains(label)) return;
        e.setCancelled(true);
        MessageUtil.send(e.getPlayer(), "&c战斗中无法使用该指令 &7(剩余 " + secondsLeft(e.getPlayer()) + " 秒)");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        if (secondsLeft(p) <= 0) return;
        tagged.remove(p.getUniqueId());
        if (!enabled()) return;
        p.setHealth(0);
        Bukkit.broadcastMessage(MessageUtil.color("&c" + p.getName() + " &7在战斗中下线，已被处决"));
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        tagged.remove(e.getEntity().getUniqueId());
    }
}
