// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/** Stand-in for the Bukkit API type of the same name: sync tasks run in tick() (server thread), async ones on a daemon pool; times in ticks. */
public class BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger(1);
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    private final class Task implements BukkitTask {
        final int id = ids.getAndIncrement();
        final Plugin plugin;
        final Runnable body;
        final boolean async;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, boolean async, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.period = period;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", t);
            }
        }

        @Override public int getTaskId() { return id; }

        @Override public void cancel() { cancelTask(id); }
    }

    private BukkitTask schedule(Plugin plugin, Runnable r, boolean async, long delay, long period) {
        if (plugin == null || r == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        // Bukkit throws IllegalPluginAccessException for a disabled plugin; this stub throws
        // IllegalStateException, so code catching the former will not see it.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        synchronized (this) {
            Task t = new Task(plugin, r, async, delay, period);
            if (async && delay <= 0 && period <= 0) pool.execute(t::run);
            else tasks.put(t.id, t);
            return t;
        }
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, -1); }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, -1); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, false, delay, -1); }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, Math.max(1, delay), -1); }

    /**
     * Any period of zero or below becomes a one-tick repeat here, whereas CraftBukkit runs a timer
     * with a negative period only once and turns only zero into one tick.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, false, delay, Math.max(1, period)); }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, Math.max(1, delay), Math.max(1, period));
    }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return runTaskTimer(plugin, task, delay, period).getTaskId(); }

    public void cancelTask(int taskId) {
        synchronized (this) {
            Task t = tasks.remove(taskId);
            if (t != null) t.cancelled = true;
        }
    }

    public void cancelTasks(Plugin plugin) {
        synchronized (this) {
            tasks.values().removeIf(t -> {
                if (t.plugin != plugin) return false;
                t.cancelled = true;
                return true;
            });
        }
    }

    /** Stand-in runtime: advances one tick and runs the sync tasks due (async ones due are handed to the pool). */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task t : tasks.values()) if (t.nextRun <= currentTick) due.add(t);
            for (Task t : due) {
                if (t.period > 0) t.nextRun = currentTick + t.period;
                else tasks.remove(t.id);
            }
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.async) pool.execute(t::run); else t.run();
        }
    }

    /** Stand-in runtime: cancels everything and waits briefly for running async tasks. */
    public void shutdown() {
        synchronized (this) {
            for (Task t : tasks.values()) t.cancelled = true;
            tasks.clear();
        }
        pool.shutdown();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
