/*
 * Keeps at most one pending teleport request per target player, keyed by the target's UUID, so a
 * new request to the same player replaces the earlier one. request() stores the request with an
 * expiry time and tells both players; accept() or deny() takes it out of the map, and a repeating
 * task started in the constructor drops expired requests. accept() charges the sender and may wait
 * through a warmup in which the mover must stay near where they stood, then teleports. It refunds
 * the fee if the teleport is cancelled. Type decides who moves: TO moves the sender to the target,
 * and HERE moves the target to the sender.
 */
package com.selmetix.basic;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class TpaManager {

    public enum Type {TO, HERE}

    public record Request(UUID from, UUID to, Type type, long expireAt) {}

    private final SelmeTix plugin;
    /**
     * Keyed by the target's UUID, not the sender's. The concurrent map lets expire() remove
     * entries through its iterator while walking the map.
     */
    private final Map<UUID, Request> pending = new ConcurrentHashMap<>();

    public TpaManager(SelmeTix plugin) {
        this.plugin = plugin;
        // The first run comes after 20 ticks and then it repeats every 20 ticks, so expired
        // requests are dropped within about one second.
        Bukkit.getScheduler().runTaskTimer(plugin, this::expire, 20L, 20L);
    }

    public boolean enabled() {
        return plugin.moduleActive("tpa");
    }

    public void request(Player from, Player to, Type type) {
        if (!enabled()) return;
        if (from.getUniqueId().equals(to.getUniqueId())) {
            MessageUtil.send(from, "&c不能向自己发送请求。");
            return;
        }
        // The timeout is never below 10 seconds. A configured 5 becomes 10, giving an expireAt of
        // now + 10000 ms.
        int timeout = Math.max(10, plugin.getConfig().getInt("modules.tpa.timeout-seconds", 60));
        double cost = plugin.getConfig().getDouble("modules.tpa.cost", 0);
        // This only checks the balance; the fee is actually withdrawn in accept().
        if (cost > 0 && plugin.getEconomyService() != null && !plugin.getEconomyService().has(from, cost)) {
            MessageUtil.send(from, "&c余额不足，需要 " + plugin.getEconomyService().format(cost));
            return;
        }
        // put overwrites any request already pending for this target.
        pending.put(to.getUniqueId(), new Request(from.getUniqueId(), to.getUniqueId(), type,
                System.currentTimeMillis() + timeout * 1000L));
        String tip = type == Type.TO
                ? "&e" + from.getName() + " &7请求传送到你身边"
                : "&e" + from.getName() + " &7请求你传送到他身边";
        MessageUtil.send(to, tip + " &a/tpaccept &7同意 &c/tpdeny &7拒绝");
        MessageUtil.send(from, "&a已向 &f" + to.getName() + " &a发送传送请求。");
    }

    public void accept(Player target) {
        // The request is removed before any other check, so it is used up even when the sender
        // turns out to be offline.
        Request req = pending.remove(target.getUniqueId());
        if (req == null) {
            MessageUtil.send(target, "&c没有待处理的传送请求。");
            return;
        }
        Player from = Bukkit.getPlayer(req.from());
        if (from == null || !from.isOnline()) {
            MessageUtil.send(target, "&c对方已离线。");
            return;
        }
        double cost = plugin.getConfig().getDouble("modules.tpa.cost", 0);
        // When the cost is zero or there is no economy service, paid is false and refund does
        // nothing.
        boolean paid = cost > 0 && plugin.getEconomyService() != null;
        if (paid) {
            if (!plugin.getEconomyService().withdraw(from, cost)) {
                MessageUtil.send(from, "&c扣费失败，传送取消。");
                MessageUtil.send(target, "&c对方余额不足。");
                return;
            }
        }
        // A teleport cancelled after the charge gives the fee back to the sender.
        Runnable refund = () -> { if (paid) plugin.getEconomyService().deposit(from, cost); };
        // A negative warmup is clamped to 0, which teleports at once.
        int warm = Math.max(0, plugin.getConfig().getInt("modules.tpa.warmup-seconds", 3));
        Player mover = req.type() == Type.TO ? from : target;
        Player dest = req.type() == Type.TO ? target : from;
        Runnable go = () -> {
            // Both players are checked again because either may have left during the warmup.
            if (!mover.isOnline() || !dest.isOnline()) { refund.run(); return; }
            mover.teleport(dest.getLocation());
            MessageUtil.send(mover, "&a传送成功。");
            MessageUtil.send(dest, "&a传送完成。");
        };
        if (warm <= 0) {
            go.run();
        } else {
            MessageUtil.send(mover, "&e" + warm + " 秒后传送，请勿移动…");
            // Position snapshot taken when the warmup starts, compared once the delay ends.
            Location start = mover.getLocation().clone();
            // The delay is warm * 20 ticks, so a 3-second warmup runs this after 60 ticks.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!mover.isOnline()) { refund.run(); return; }
                // This is a squared distance, so the limit is about 1.22 blocks of movement; a
                // change of world counts as moving, as it does for /home.
                if (!mover.getWorld().equals(start.getWorld()) || mover.getLocation().distanceSquared(start) > 1.5) {
                    MessageUtil.send(mover, "&c移动取消了传送。");
                    refund.run();
                    return;
                }
                go.run();
            }, warm * 20L);
        }
    }

    public void deny(Player target) {
        Request req = pending.remove(target.getUniqueId());
        if (req == null) {
            MessageUtil.send(target, "&c没有待处理的传送请求。");
            return;
        }
        Player from = Bukkit.getPlayer(req.from());
        MessageUtil.send(target, "&c已拒绝传送请求。");
        // The sender is only told if Bukkit still finds them.
        if (from != null) MessageUtil.send(from, "&c" + target.getName() + " 拒绝了你的传送请求。");
    }

    private void expire() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Request>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Requests whose expiry is exactly now also count as expired. Only the sender is told.
            if (e.getValue().expireAt() <= now) {
                it.remove();
                Player from = Bukkit.getPlayer(e.getValue().from());
                if (from != null) MessageUtil.send(from, "&c传送请求已过期。");
            }
        }
    }
}
