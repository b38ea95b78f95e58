/*
 * Keeps every key's text in memory and writes changed keys to disk in batches. bootstrap must run
 * first to load existing files. get and getYaml read the memory copy; put and putYaml update it,
 * mark the key dirty and, if no write is pending, schedule one flush a second later on a single
 * daemon thread, so a burst of writes becomes one. flushSync shuts that thread down and writes at
 * once, and any store after that writes on the caller's thread. All map and set access happens
 * under the instance lock.
 */
package com.selmetix.cloud;

import com.selmetix.SelmeTix;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * 本地数据仓库（各服务唯一的持久化）：每个 key 一个文件，
 * {@code <dataFolder>/data/<key>.yml}（getYaml/putYaml）或 {@code <key>.json}（get/put/putJson）。
 * 写入先进内存，约 1 秒后由后台线程落盘；flushSync 在关服时同步写完所有待写项。
 * Writes go to a temp file that is then moved over the old one.
 */
public final class CloudDataStore {

    private final SelmeTix plugin;
    private final File dir;
    /**
     * Latest text per key; the key is the file name without its extension.
     */
    private final Map<String, String> texts = new HashMap<>();
    /**
     * Marks which keys are written as .yml; every other dirty key is written as .json.
     */
    private final Set<String> yamlKeys = new LinkedHashSet<>();
    /**
     * A key leaves this set only after a successful write, so a failed key is retried on the next
     * flush.
     */
    private final Set<String> dirty = new LinkedHashSet<>();
    private final ScheduledExecutorService writer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "SelmeTix-DataStore");
        t.setDaemon(true);
        return t;
    });
    /**
     * True while a flush is queued, so further stores only add to dirty.
     */
    private boolean scheduled;

    public CloudDataStore(SelmeTix plugin) {
        this.plugin = plugin;
        this.dir = new File(plugin.getDataFolder(), "data");
    }

    /** Loads every stored key synchronously, because services read it in their constructors. */
    public synchronized void bootstrap() {
        dir.mkdirs();
        File[] files = dir.listFiles();
        // A null listing means the directory could not be read, and nothing is loaded.
        if (files == null) return;
        for (File f : files) {
            String n = f.getName();
            boolean yml = n.endsWith(".yml");
            if (!f.isFile() || !(yml || n.endsWith(".json"))) continue;
            // Only the last extension is stripped, so "a.b.yml" loads as key "a.b".
            String key = n.substring(0, n.lastIndexOf('.'));
            try {
                texts.put(key, Files.readString(f.toPath(), StandardCharsets.UTF_8));
                if (yml) yamlKeys.add(key);
            } catch (Exception e) {
                plugin.getLogger().warning("[Data] 读取失败 " + n + ": " + e.getMessage());
            }
        }
        plugin.getLogger().info("[Data] 已载入 " + texts.size() + " 项本地数据");
    }

    /** A fresh copy every call; empty when the key is absent or unreadable. Never null. */
    public YamlConfiguration getYaml(String key) {
        YamlConfiguration y = new YamlConfiguration();
        String raw;
        synchronized (this) {
            // Only the lookup holds the lock; YAML parsing runs outside it, so a slow parse does
            // not block writers.
            raw = texts.get(key);
        }
        if (raw != null && !raw.isBlank()) {
            try {
                y.loadFromString(raw);
            } catch (Exception e) {
                // A parse failure is logged and the empty configuration is still returned.
                plugin.getLogger().warning("[Data] " + key + " 解析失败: " + e.getMessage());
            }
        }
        return y;
    }

    /** Stores a copy (saveToString), so later changes to y need another putYaml. */
    public void putYaml(String key, YamlConfiguration y) {
        store(key, y == null ? "" : y.saveToString(), true);
    }

    public synchronized String get(String key) {
        return texts.get(key);
    }

    public void put(String key, String text) {
        store(key, text == null ? "" : text, false);
    }

    public void putJson(String key, String json) {
        put(key, json);
    }

    private synchronized void store(String key, String text, boolean yaml) {
        texts.put(key, text);
        if (yaml) yamlKeys.add(key);
        else yamlKeys.remove(key);
        dirty.add(key);
        // After flushSync the executor rejects new tasks, so the write happens on this thread.
        if (writer.isShutdown()) {
            flushPending();
            return;
        }
        if (scheduled) return;
        scheduled = true;
        writer.schedule(this::flushPending, 1, TimeUnit.SECONDS);
    }

    /** Writes everything pending on the calling thread and stops the background writer. */
    public synchronized void flushSync() {
        writer.shutdown();
        flushPending();
    }

    private synchronized void flushPending() {
        // Cleared first, so the next store schedules a fresh flush; keys that fail here wait for
        // that one.
        scheduled = false;
        dir.mkdirs();
        // Iterates over a copy because keys are removed from dirty inside the loop.
        for (String key : Set.copyOf(dirty)) {
            boolean yaml = yamlKeys.contains(key);
            Path target = new File(dir, key + (yaml ? ".yml" : ".json")).toPath();
            try {
                // The temp file sits in the same directory, so the move is a rename there.
                Path tmp = new File(dir, key + ".tmp").toPath();
                Files.writeString(tmp, texts.get(key), StandardCharsets.UTF_8);
                try {
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (Exception e) {
                    // Fallback when an atomic move is not supported: the replace still happens,
                    // without the atomic guarantee.
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                }
                // Removes the other format's file, so bootstrap cannot load a stale copy under the
                // same key.
                Files.deleteIfExists(new File(dir, key + (yaml ? ".json" : ".yml")).toPath());
                dirty.remove(key);
            } catch (Exception e) {
                plugin.getLogger().warning("[Data] 写入失败 " + key + ": " + e.getMessage());
            }
        }
    }
}
