/*
 * Schedules and runs server restarts from a one-second repeating task. While a countdown is
 * active, each tick counts down and broadcasts at fixed marks. Otherwise, when the autorestart
 * module is active, each tick compares the wall clock with the configured HH:mm slots and starts a
 * warning countdown on a match. When the countdown ends, doRestart broadcasts, kicks every online
 * player after two seconds, and dispatches the configured console command one second later.
 * secondsLeft (-1 when idle) and lastFiredSlot are the shared state between these steps.
 */
package com.selmetix.moderation;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

public final class AutoRestartService {

    private final SelmeTix plugin;
    private BukkitTask ticker;
    /**
     * -1 means no countdown is running; a positive value is the number of seconds remaining.
     */
    private int secondsLeft = -1;
    /**
     * The slot minute that last started a countdown, so a slot fires at most once while the clock
     * stays in that minute.
     */
    private String lastFiredSlot = "";

    public AutoRestartService(SelmeTix plugin) {
        this.plugin = plugin;
        restartScheduler();
    }

    public boolean enabled() {
        return plugin.moduleActive("autorestart");
    }

    public void restartScheduler() {
        // Cancelling the old task first keeps a single ticker alive; the reset below also silently
        // drops any running countdown.
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        secondsLeft = -1;
        lastFiredSlot = "";
        ticker = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    public void startCountdown(int seconds) {
        // Clamped to at least 5 seconds, so startCountdown(2) counts down from 5.
        secondsLeft = Math.max(5, seconds);
        Bukkit.broadcastMessage(MessageUtil.color("&c[重启] &f服务器将在 &e" + secondsLeft + " &f秒后重启！"));
    }

    public void cancelCountdown() {
        if (secondsLeft > 0) {
            Bukkit.broadcastMessage(MessageUtil.color("&a[重启] &f重启倒计时已取消。"));
        }
        secondsLeft = -1;
    }

    public int getSecondsLeft() {
        return secondsLeft;
    }

    private void tick() {
        // The countdown keeps running even when the module is disabled, so a manually started
        // countdown still completes.
        if (secondsLeft > 0) {
            countdownTick();
            return;
        }
        if (!enabled()) {
            return;
        }
        String times = plugin.getConfig().getString("modules.autorestart.times", "04:00");
        Set<String> slots = new HashSet<>();
        // Splits on ASCII or full-width commas and semicolons and on whitespace, so "04:00, 16:30"
        // gives two slots; entries must match HH:mm exactly, so "4:00" never fires.
        for (String part : times.split("[,，;；\\s]+")) {
            String t = part.trim();
            if (!t.isEmpty()) {
                slots.add(t);
            }
        }
        String now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        // The tick sees a matching minute about 60 times, and lastFiredSlot limits it to one
        // countdown.
        if (slots.contains(now) && !now.equals(lastFiredSlot)) {
            lastFiredSlot = now;
            // Warning time is at least 30 seconds, so warn-seconds 10 becomes 30.
            int warn = Math.max(30, plugin.getConfig().getInt("modules.autorestart.warn-seconds", 60));
            startCountdown(warn);
        }
        if (!slots.contains(now)) {
            // Clearing this once outside every slot lets the same slot fire again the next day.
            lastFiredSlot = "";
        }
    }

    private void countdownTick() {
        Set<Integer> warns = new HashSet<>(Arrays.asList(300, 180, 120, 60, 30, 15, 10, 5, 4, 3, 2, 1));
        // Announces before decrementing: starting at 60 broadcasts 60, 30, 15, 10 and 5 to 1, and
        // the tick that reaches 0 restarts.
        if (warns.contains(secondsLeft)) {
            Bukkit.broadcastMessage(MessageUtil.color("&c[重启] &f还有 &e" + secondsLeft + " &f秒重启，请尽快下线保存！"));
        }
        secondsLeft--;
        if (secondsLeft <= 0) {
            // Reset before restarting so later ticks go back to slot checking; lastFiredSlot still
            // blocks a second fire within the same minute.
            secondsLeft = -1;
            doRestart();
        }
    }

    private void doRestart() {
        Bukkit.broadcastMessage(MessageUtil.color("&c[重启] &f服务器正在重启…"));
        String cmd = plugin.getConfig().getString("modules.autorestart.command", "restart");
        if (cmd == null || cmd.isBlank()) {
            cmd = "restart";
        }
        String run = cmd.trim();
        // Waits 40 ticks before kicking players, then 20 more ticks before running the command, so
        // the broadcast is seen before the kick.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            String kick = MessageUtil.color(plugin.getConfig().getString("modules.autorestart.kick-message", "&c服务器重启中，请稍候重进"));
            Bukkit.getOnlinePlayers().forEach(p -> p.kickPlayer(kick));
            Bukkit.getScheduler().runTaskLater(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), run), 20L);
        }, 40L);
    }
}
