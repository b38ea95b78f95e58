/*
 * Runs the plug-in's minigame rounds. Players queue per MinigameType, and a queue that reaches its
 * minimum (or an admin force start) hands a group to begin. begin builds a fresh world, either
 * from a MapWorldService template or as a generated void arena, binds the players and schedules a
 * countdown task. When the countdown ends, that task is replaced by a once-per-second tick that
 * checks departures and falls, drives BedWars generators and the hot-potato fuse, and decides when
 * a round ends. The public onDamage, handleFatal, onBreak and allowBuild apply per-game rules to
 * events passed in, and finish, an emptied leave and shutdown all lead into cleanup.
 */
package com.selmetix.minigame;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.data.type.Bed;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * All session and queue state lives in the three maps below. A player's session is found through
 * playerSession rather than by searching sessions, so both maps must change together whenever a
 * player is bound or released.
 */
public final class MinigameManager {

    private final SelmeTix plugin;
    /**
     * Supplies template worlds, spawn and bed scans, and template checks; it is bootstrapped in
     * the constructor before any round can begin.
     */
    private final MapWorldService mapWorlds;
    /**
     * Running sessions keyed by instanceId. begin adds an entry only after all its players are
     * bound, and cleanup or a failed begin removes it.
     */
    private final Map<String, MinigameSession> sessions = new ConcurrentHashMap<>();
    /**
     * Player UUID to the instanceId of their session. sessionOf resolves through this map, and
     * joinQueue refuses anyone present in it.
     */
    private final Map<UUID, String> playerSession = new ConcurrentHashMap<>();
    /**
     * One plain ArrayList per game type; queue edits synchronize on the list object itself because
     * the lists are not thread-safe.
     */
    private final Map<MinigameType, List<UUID>> queues = new ConcurrentHashMap<>();

    public MinigameManager(SelmeTix plugin) {
        this.plugin = plugin;
        this.mapWorlds = new MapWorldService(plugin);
        this.mapWorlds.bootstrap();
        // Creating a list for every constant up front lets later code call queues.get(type)
        // without a null check.
        for (MinigameType t : MinigameType.values()) queues.put(t, new ArrayList<>());
    }

    public boolean enabled() {
        return plugin.moduleActive("minigames");
    }

    public boolean gameEnabled(MinigameType type) {
        if (!enabled() || type == null) return false;
        // A missing config key counts as enabled; a disabled module or a null type both give
        // false.
        return plugin.getConfig().getBoolean("modules.minigames." + type.id + ".enabled", true);
    }

    public int minPlayers(MinigameType type) {
        int def = switch (type) {
            case HIDESEEK -> 3;
            case BEDWARS, SKYWARS, UHC -> 2;
            default -> 2;
        };
        // Config can raise the minimum but never push it under 2: a configured 1 gives max(2, 1) =
        // 2.
        return Math.max(2, plugin.getConfig().getInt("modules.minigames." + type.id + ".min-players", def));
    }

    public int maxPlayers(MinigameType type) {
        int def = switch (type) {
            case BEDWARS, SKYWARS -> 8;
            case UHC -> 16;
            case SUMO -> 8;
            default -> 12;
        };
        // The maximum never falls below the minimum: with a minimum of 3 and a configured maximum
        // of 2 the result is 3.
        return Math.max(minPlayers(type), plugin.getConfig().getInt("modules.minigames." + type.id + ".max-players", def));
    }

    public int roundSeconds(MinigameType type) {
        // This switch has no default, so it compiles only while every MinigameType constant has a
        // case; configured values under 30 are raised to 30 seconds.
        int def = switch (type) {
            case BEDWARS -> 600;
            case SKYWARS -> 360;
            case UHC -> 900;
            case HIDESEEK -> 180;
            case SPLEEF -> 240;
            case SUMO -> 120;
            case HOTPOTATO -> 150;
        };
        return Math.max(30, plugin.getConfig().getInt("modules.minigames." + type.id + ".seconds", def));
    }

    public double rewardWin() {
        // Both rewards are clamped at zero, so a negative config value never withdraws money, and
        // zero turns the payout off in begin and finish.
        return Math.max(0, plugin.getConfig().getDouble("modules.minigames.reward-win", 50));
    }

    public double rewardJoin() {
        return Math.max(0, plugin.getConfig().getDouble("modules.minigames.reward-join", 5));
    }

    public MinigameSession sessionOf(Player p) {
        // Gives null when the player has no binding, and also while begin is still binding
        // players, because the session enters sessions only after that loop.
        String id = playerSession.get(p.getUniqueId());
        return id == null ? null : sessions.get(id);
    }

    /**
     * Linear scan over running sessions. cleanup nulls a session's world before unloading it, so a
     * world being torn down no longer matches.
     */
    public MinigameSession sessionByWorld(World w) {
        if (w == null) return null;
        for (MinigameSession s : sessions.values()) {
            if (s.world != null && s.world.equals(w)) return s;
        }
        return null;
    }

    /**
     * Returns only enabled types, in enum declaration order.
     */
    public Collection<MinigameType> types() {
        List<MinigameType> out = new ArrayList<>();
        for (MinigameType t : MinigameType.values()) {
            if (gameEnabled(t)) out.add(t);
        }
        return out;
    }

    /**
     * Refuses players who are already in a session, removes them from any queue so they sit in at
     * most one, then adds them under this queue's lock. Reaching the minimum starts the game from
     * inside the synchronized block; Java monitors are reentrant, so startFromQueue can take the
     * same lock again.
     */
    public void joinQueue(Player p, MinigameType type) {
        if (!gameEnabled(type)) {
            MessageUtil.send(p, "&c\u8BE5\u5C0F\u6E38\u620F\u672A\u5F00\u542F");
            return;
        }
        if (playerSession.containsKey(p.getUniqueId())) {
            MessageUtil.send(p, "&c\u4F60\u5DF2\u5728\u6E38\u620F\u4E2D \u00B7 /mg leave");
            return;
        }
        leaveQueue(p, false);
        List<UUID> q = queues.get(type);
        synchronized (q) {
            if (q.contains(p.getUniqueId())) {
                MessageUtil.send(p, "&e\u4F60\u5DF2\u5728 &f" + type.label + " &e\u6392\u961F\u4E2D\uFF08" + q.size() + "/" + minPlayers(type) + "\uFF09");
                return;
            }
            // A full queue turns the join away instead of starting an oversized round.
            if (q.size() >= maxPlayers(type)) {
                MessageUtil.send(p, "&c\u4EBA\u6570\u5DF2\u6EE1");
                return;
            }
            q.add(p.getUniqueId());
            MessageUtil.send(p, "&a\u5DF2\u52A0\u5165 &e" + type.label + " &a\u6392\u961F &7(" + q.size() + "/" + minPlayers(type) + ")");
            broadcastQueue(type, "&7" + p.getName() + " \u52A0\u5165\u6392\u961F &f(" + q.size() + "/" + minPlayers(type) + ")");

            // Example with a minimum of 2: the second join makes the size 2, so startFromQueue
            // drains the list at once.
            if (q.size() >= minPlayers(type)) {
                startFromQueue(type);
            }
        }
    }

    /**
     * Every type's queue is walked because nothing records which queue a player is in. The message
     * goes out only when announce is set and a removal actually happened.
     */
    public void leaveQueue(Player p, boolean announce) {
        for (Map.Entry<MinigameType, List<UUID>> e : queues.entrySet()) {
            List<UUID> q = e.getValue();
            synchronized (q) {
                if (q.remove(p.getUniqueId()) && announce) {
                    MessageUtil.send(p, "&e\u5DF2\u79BB\u5F00 &f" + e.getKey().label + " &e\u6392\u961F");
                }
            }
        }
    }

    private void broadcastQueue(MinigameType type, String msg) {
        List<UUID> q = queues.get(type);
        // Holding the list's lock while iterating keeps a concurrent join or leave from changing
        // it mid-loop.
        synchronized (q) {
            for (UUID id : q) {
                Player p = Bukkit.getPlayer(id);
                if (p != null) MessageUtil.send(p, msg);
            }
        }
    }

    /**
     * Drains the queue into players who are online and not already bound, then either re-queues
     * them, trims the surplus, or hands the group to begin.
     */
    private void startFromQueue(MinigameType type) {
        List<UUID> q = queues.get(type);
        List<Player> online = new ArrayList<>();
        synchronized (q) {
            // Iterates a copy; the original list is cleared right afterwards while the lock is
            // still held.
            for (UUID id : new ArrayList<>(q)) {
                Player p = Bukkit.getPlayer(id);
                if (p != null && !playerSession.containsKey(id)) online.add(p);
            }
            q.clear();
        }
        // Offline or already-bound entries were dropped, so the group can fall below the minimum.
        // The remaining players go back through joinQueue with its usual checks and messages.
        if (online.size() < minPlayers(type)) {
            for (Player p : online) joinQueue(p, type);
            return;
        }
        // The surplus is taken from the end of the list, that is the latest joiners, and re-queued
        // into the now-empty queue.
        while (online.size() > maxPlayers(type)) {
            Player excess = online.remove(online.size() - 1);
            MessageUtil.send(excess, "&e\u672C\u5C40\u5DF2\u6EE1\uFF0C\u5DF2\u4E3A\u4F60\u91CD\u65B0\u6392\u961F");
            joinQueue(excess, type);
        }
        // Only players begin did not already bind to a session are re-queued, straight into the
        // list so the failed start is not retried at once.
        if (!begin(type, online)) {
            for (Player p : online) {
                if (!playerSession.containsKey(p.getUniqueId())) synchronized (q) { q.add(p.getUniqueId()); }
            }
        }
    }

    /**
     * Admin start. It drains the queue like startFromQueue but needs only two players instead of
     * minPlayers, and adds the admin to the group when they are neither queued nor in a session.
     */
    public void forceStart(Player admin, MinigameType type) {
        if (!gameEnabled(type)) {
            MessageUtil.send(admin, "&c\u8BE5\u73A9\u6CD5\u5DF2\u5728\u914D\u7F6E\u4E2D\u5173\u95ED: " + type.id);
            return;
        }
        List<UUID> q = queues.get(type);
        List<Player> online = new ArrayList<>();
        synchronized (q) {
            for (UUID id : new ArrayList<>(q)) {
                Player p = Bukkit.getPlayer(id);
                if (p != null) online.add(p);
            }
            q.clear();
        }
        if (!online.contains(admin) && !playerSession.containsKey(admin.getUniqueId())) {
            online.add(admin);
        }
        // With fewer than two players, everyone drained (the admin included) is sent back through
        // joinQueue.
        if (online.size() < 2) {
            MessageUtil.send(admin, "&c\u81F3\u5C11\u9700\u8981 2 \u540D\u5728\u7EBF\u73A9\u5BB6\uFF08\u5148 /mg join\uFF09");
            for (Player p : online) joinQueue(p, type);
            return;
        }
        while (online.size() > maxPlayers(type)) {
            Player excess = online.remove(online.size() - 1);
            MessageUtil.send(excess, "&e\u672C\u5C40\u5DF2\u6EE1\uFF0C\u5DF2\u4E3A\u4F60\u91CD\u65B0\u6392\u961F");
            joinQueue(excess, type);
        }
        // On failure the admin is told, and players begin did not bind are put straight back into
        // the list, as in startFromQueue.
        if (!begin(type, online)) {
            MessageUtil.send(admin, "&c\u5F00\u5C40\u5931\u8D25\uFF0C\u8BF7\u91CD\u8BD5");
            for (Player p : online) {
                if (!playerSession.containsKey(p.getUniqueId())) synchronized (q) { q.add(p.getUniqueId()); }
            }
        }
    }

    /**
     * Creates the world, session and player bindings for one round, and returns true once the
     * countdown is scheduled. Any Throwable rolls back what was done so far: the bindings, the
     * stored inventories, the session entry, the boss bar and the world itself.
     */
    private boolean begin(MinigameType type, List<Player> players) {
        // Millisecond time plus a random hex int keeps two rounds of the same type that start in
        // the same millisecond from sharing a world folder.
        String worldName = "gac_mg_" + type.id + "_" + System.currentTimeMillis() + "_" + Integer.toHexString(ThreadLocalRandom.current().nextInt());
        World world = null;
        boolean usedTemplate = false;
        MinigameSession s = null;
        try {
            // A template instance is tried first. A null result means no template, and a generated
            // void world takes its place.
            world = mapWorlds.createInstance(type, worldName);
            usedTemplate = world != null;
            if (world == null) {
                world = createVoidWorld(worldName);
                usedTemplate = false;
            }
            // Both paths failed. Nothing has been bound yet, so no rollback is needed.
            if (world == null) {
                for (Player p : players) MessageUtil.send(p, "&c\u521B\u5EFA\u5C0F\u6E38\u620F\u4E16\u754C\u5931\u8D25");
                return false;
            }

            s = new MinigameSession(worldName, type);
            s.world = world;
            s.roundSeconds = roundSeconds(type);
            s.startedAt = System.currentTimeMillis();

            // Stays empty outside templated BedWars; bindNearestBed reads it only in templated
            // rounds.
            List<Location> scannedBeds = List.of();
            if (usedTemplate) {
                List<Location> spawns = mapWorlds.resolveSpawns(world, type, players.size());
                s.islandSpawns.addAll(spawns);
                // Pads the resolved spawns with offset copies when the template gives fewer than
                // the player count.
                ensureUniqueSpawns(s, players.size());
                applyTemplateRules(s);
                if (type == MinigameType.BEDWARS) scannedBeds = mapWorlds.scanBeds(world);
                for (Player p : players) MessageUtil.send(p, "&7\u4F7F\u7528\u5730\u56FE\u6A21\u677F &f" + type.id);
            } else {
                // Generated arenas fill islandSpawns themselves.
                buildArena(s, players.size());
            }

            BossBar bar = Bukkit.createBossBar(MessageUtil.color("&d" + type.label), BarColor.PURPLE, BarStyle.SOLID);
            s.bar = bar;
            int idx = 0;
            for (Player p : players) {
                s.players.add(p.getUniqueId());
                s.alive.add(p.getUniqueId());
                // storeAndClear runs before the binding is recorded. The rollback path restores
                // only players with an entry in returnInv.
                s.storeAndClear(p);
                playerSession.put(p.getUniqueId(), s.instanceId);
                bar.addPlayer(p);
                // idx++ hands each player the next spawn; pickSpawn wraps around modulo the number
                // of spawns.
                Location spawn = pickSpawn(s, idx++);
                // A clone is stored here; handleFatal and startUhc teleport players back to it.
                s.assignedSpawn.put(p.getUniqueId(), spawn.clone());
                if (type == MinigameType.BEDWARS) {
                    // Template beds are matched by distance to the spawn; generated arenas get a
                    // bed placed two blocks from the spawn.
                    if (usedTemplate) bindNearestBed(s, p.getUniqueId(), spawn, scannedBeds);
                    else placePlayerBed(s, p.getUniqueId(), spawn);
                }
                p.teleport(spawn);
                MessageUtil.send(p, "&d[\u5C0F\u6E38\u620F] &a\u8FDB\u5165 &e" + type.label);
                // The join reward is paid at binding time, before the countdown, and only when an
                // economy service is present.
                if (rewardJoin() > 0 && plugin.getEconomyService() != null) {
                    plugin.getEconomyService().deposit(p, rewardJoin());
                }
            }
            // The session is published only after the loop has bound every player.
            sessions.put(s.instanceId, s);
            s.phase = MinigameSession.Phase.COUNTDOWN;
            startCountdown(s);
            return true;
        } catch (Throwable ex) {
            plugin.getLogger().warning("[\u5C0F\u6E38\u620F] \u5F00\u5C40\u5F02\u5E38 " + type.id + ": " + ex.getMessage());
            if (s != null) {
                // Bindings are undone first so that sessionOf stops resolving these players.
                for (UUID id : new ArrayList<>(s.players)) playerSession.remove(id);
                for (Player p : players) if (s.returnInv.containsKey(p.getUniqueId())) s.restore(p);
                sessions.remove(s.instanceId);
                if (s.bar != null) s.bar.removeAll();
            }
            if (world != null) {
                File folder = world.getWorldFolder();
                mapWorlds.invalidateBedCache(world);
                // The folder is captured before unloading and deleted only if the unload
                // succeeded, asynchronously 40 ticks (about 2 seconds) later.
                if (Bukkit.unloadWorld(world, false)) Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> deleteFolder(folder), 40L);
            }
            for (Player p : players) MessageUtil.send(p, "&c\u5F00\u5C40\u5931\u8D25\uFF0C\u8BF7\u91CD\u65B0\u6392\u961F");
            return false;
        }
    }

    /**
     * Adds points around the existing spawns until need is reached. Example with 2 base spawns and
     * need 5: index 2 uses base 0 on a ring of 6 + 2*(2/2) = 8 blocks at angle 2π·2/5, index 3
     * uses base 1 on ring 8, and index 4 uses base 0 on ring 10. An empty list stays empty, so
     * pickSpawn falls back to its fixed point.
     */
    private void ensureUniqueSpawns(MinigameSession s, int need) {
        if (s.islandSpawns.isEmpty()) return;
        int baseCount = s.islandSpawns.size();
        int guard = 0;
        while (s.islandSpawns.size() < need && guard++ < need + 8) {
            int i = s.islandSpawns.size();
            Location base = s.islandSpawns.get(i % baseCount).clone();
            double ang = 2 * Math.PI * i / Math.max(need, 1);
            double ring = 6 + 2 * (i / baseCount);
            s.islandSpawns.add(base.clone().add(Math.cos(ang) * ring, 0, Math.sin(ang) * ring));
        }
    }

    /**
     * Game rules for template worlds. Fall damage is on for every type here, unlike generated Sumo
     * arenas. A Throwable from any call silently skips the settings after it.
     */
    private void applyTemplateRules(MinigameSession s) {
        World world = s.world;
        if (world == null) return;
        try {
            world.setGameRule(GameRule.DO_MOB_SPAWNING, false);
            world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            world.setGameRule(GameRule.KEEP_INVENTORY, true);
            world.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, false);
            world.setGameRule(GameRule.FALL_DAMAGE, true);
            if (s.type == MinigameType.UHC) {
                world.setGameRule(GameRule.NATURAL_REGENERATION, false);
                WorldBorder border = world.getWorldBorder();
                Location c = world.getSpawnLocation();
                // The UHC border centres on the mean of the spawn points, or on the world spawn
                // when there are none. Example: spawns at x 10 and x 30 give a centre x of 20.
                if (!s.islandSpawns.isEmpty()) {
                    double sx = 0, sz = 0;
                    for (Location l : s.islandSpawns) { sx += l.getX(); sz += l.getZ(); }
                    c = new Location(world, sx / s.islandSpawns.size(), c.getY(), sz / s.islandSpawns.size());
                }
                border.setCenter(c.getX(), c.getZ());
                // startUhc resizes this border again when the round starts.
                border.setSize(220);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Picks the scanned bed closest to the spawn, skipping any within two blocks (squared distance
     * under 4) of a bed already owned in this session, so a bound bed is not handed out twice.
     * When no bed is free, one is placed as in generated arenas.
     */
    private void bindNearestBed(MinigameSession s, UUID playerId, Location spawn, List<Location> beds) {
        Location best = null;
        double bestD = Double.MAX_VALUE;
        for (Location b : beds) {
            boolean used = false;
            for (Location owned : s.bedBlocks.values()) {
                if (owned.distanceSquared(b) < 4) { used = true; break; }
            }
            if (used) continue;
            double d = b.distanceSquared(spawn);
            if (d < bestD) { bestD = d; best = b; }
        }
        if (best != null) {
            // Stores the block one below the scanned location, snapped to block coordinates
            // through getBlock().getLocation().
            Location foot = best.clone().add(0, -1, 0);
            s.bedBlocks.put(playerId, foot.getBlock().getLocation());
            s.bedsIntact.add(playerId);
        } else {
            placePlayerBed(s, playerId, spawn);
        }
    }

    private Location pickSpawn(MinigameSession s, int index) {
        // Returns a clone so callers can move the returned Location without changing the stored
        // spawn; with no spawns every player gets (0.5, 66, 0.5).
        if (!s.islandSpawns.isEmpty()) return s.islandSpawns.get(index % s.islandSpawns.size()).clone();
        return new Location(s.world, 0.5, 66, 0.5);
    }

    /**
     * Shows 5, 4, 3, 2, 1 on one-second runs after a one-second delay. The sixth run cancels this
     * task and schedules the per-second tick, storing the new id in s.taskId so cleanup cancels
     * whichever task is current. left is a one-element array because the lambda may capture only
     * effectively final variables.
     */
    private void startCountdown(MinigameSession s) {
        int[] left = {5};
        s.taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            // If the round ended during the countdown, the remaining runs do nothing.
            if (s.ending) return;
            if (left[0] > 0) {
                title(s, "&e" + left[0], s.type.label);
                left[0]--;
                return;
            }
            Bukkit.getScheduler().cancelTask(s.taskId);
            s.phase = MinigameSession.Phase.RUNNING;
            // endsAt is counted from the moment the round runs, so the countdown does not use up
            // round time.
            s.endsAt = System.currentTimeMillis() + s.roundSeconds * 1000L;
            onGameStart(s);
            s.taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> tick(s), 20L, 20L);
        }, 20L, 20L);
    }

    private void onGameStart(MinigameSession s) {
        title(s, "&a\u5F00\u59CB\uFF01", s.type.label);
        switch (s.type) {
            case HIDESEEK -> startHideSeek(s);
            case BEDWARS -> startBedWars(s);
            case SKYWARS -> startSkyWars(s);
            case UHC -> startUhc(s);
            case SUMO -> startSumo(s);
            case SPLEEF -> startSpleef(s);
            case HOTPOTATO -> startHotPotato(s);
        }
        // The bar is refreshed at once instead of waiting for the first tick.
        updateBar(s);
    }

    /**
     * Picks one random seeker; (int)(random*size) is always in 0..size-1. The seeker gets 60 ticks
     * (3 s) of blindness and strong slowness, and SLOW is tried only when SLOWNESS does not
     * resolve. Hiders get invisibility for the whole round, roundSeconds * 20 ticks.
     */
    private void startHideSeek(MinigameSession s) {
        List<UUID> list = new ArrayList<>(s.alive);
        UUID seeker = list.get((int) (Math.random() * list.size()));
        s.seekers.add(seeker);
        for (UUID id : s.alive) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            if (id.equals(seeker)) {
                MessageUtil.send(p, "&c\u4F60\u662F\u8FFD\u6355\u8005\uFF013 \u79D2\u540E\u5F00\u59CB\u5BFB\u627E");
                p.getInventory().addItem(new ItemStack(Material.IRON_SWORD));
                applyEffect(p, "BLINDNESS", 60, 0);
                if (!applyEffect(p, "SLOWNESS", 60, 10)) applyEffect(p, "SLOW", 60, 10);
            } else {
                MessageUtil.send(p, "&a\u4F60\u662F\u8EB2\u85CF\u8005\uFF01\u5FEB\u627E\u5730\u65B9\u85CF\u8D77\u6765");
                applyInvis(p, s.roundSeconds * 20);
                p.getInventory().addItem(new ItemStack(Material.ENDER_PEARL, 2));
            }
        }
        broadcast(s, "&e\u8FFD\u6355\u8005\uFF1A&c" + name(seeker) + " &7\u00B7 \u8EB2\u85CF\u65B9\u575A\u6301\u5230\u65F6\u95F4\u7ED3\u675F\u5373\u80DC");
    }

    private void startSpleef(MinigameSession s) {
        ItemStack shovel = new ItemStack(Material.DIAMOND_SHOVEL);
        // Both enchantment names are tried on the same shovel; enchant skips any name that does
        // not resolve.
        enchant(shovel, "EFFICIENCY", 5);
        enchant(shovel, "DIG_SPEED", 5);
        for (UUID id : s.alive) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            p.getInventory().addItem(shovel.clone());
            p.getInventory().addItem(new ItemStack(Material.SNOWBALL, 16));
            // Survival mode is set so that the snow floor can be broken.
            p.setGameMode(GameMode.SURVIVAL);
        }
        broadcast(s, "&b\u6398\u4E00\u6B7B\u6218\u5F00\u59CB\uFF01\u7834\u574F\u811A\u4E0B\u7684\u96EA\uFF0C\u6389\u4E0B\u53BB\u5373\u6DD8\u6C70");
    }

    private void startSumo(MinigameSession s) {
        for (UUID id : s.alive) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            ItemStack stick = new ItemStack(Material.STICK);
            enchant(stick, "KNOCKBACK", 2);
            p.getInventory().addItem(stick);
            // Each player is moved to a random point 6 blocks from the centre, inside the
            // generated disc of radius 8.
            p.teleport(randomRing(s.world, 6));
        }
        broadcast(s, "&6\u76F8\u6251\u5F00\u59CB\uFF01\u628A\u5BF9\u624B\u6253\u51FA\u5E73\u53F0");
    }

    private void startHotPotato(MinigameSession s) {
        List<UUID> list = new ArrayList<>(s.alive);
        // The first holder is drawn at random, and givePotato records it again on the session.
        s.hotPotatoHolder = list.get((int) (Math.random() * list.size()));
        givePotato(s, s.hotPotatoHolder);
        broadcast(s, "&c\u70EB\u624B\u5C71\u828B\u5F00\u59CB\uFF01\u51FB\u4E2D\u522B\u4EBA\u628A\u70B8\u5F39\u4F20\u51FA\u53BB");
    }

    private void startSkyWars(MinigameSession s) {
        for (UUID id : s.alive) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            // Survival mode is set so that players can build bridges and break blocks.
            p.setGameMode(GameMode.SURVIVAL);
            p.getInventory().addItem(new ItemStack(Material.STONE_SWORD));
            p.getInventory().addItem(new ItemStack(Material.STONE_PICKAXE));
            p.getInventory().addItem(new ItemStack(Material.OAK_PLANKS, 32));
            p.getInventory().addItem(new ItemStack(Material.COOKED_BEEF, 8));
            p.getInventory().addItem(new ItemStack(Material.SNOWBALL, 8));
            p.getInventory().addItem(new ItemStack(Material.BOW));
            p.getInventory().addItem(new ItemStack(Material.ARROW, 16));
            MessageUtil.send(p, "&b\u7A7A\u5C9B\u6218\u4E89\uFF01\u6865\u63A5\u5BF9\u9762\uFF0C\u6389\u865A\u7A7A\u6216\u6218\u8D25\u5373\u6DD8\u6C70");
        }
        broadcast(s, "&b\u7A7A\u5C9B\u6218\u4E89\u5F00\u59CB \u00B7 \u6700\u540E\u4E00\u4EBA\u83B7\u80DC");
    }

    private void startBedWars(MinigameSession s) {
        for (UUID id : s.alive) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            // Survival mode is set so that players can place wool and break beds.
            p.setGameMode(GameMode.SURVIVAL);
            p.getInventory().addItem(new ItemStack(Material.WOODEN_SWORD));
            p.getInventory().addItem(new ItemStack(Material.WHITE_WOOL, 32));
            p.getInventory().addItem(new ItemStack(Material.WOODEN_PICKAXE));
            p.getInventory().addItem(new ItemStack(Material.BREAD, 8));
            MessageUtil.send(p, "&c\u5B88\u4F4F\u4F60\u7684\u5E8A\uFF01\u5E8A\u5728\u65F6\u53EF\u590D\u6D3B\u3002&7\u53F3\u952E\u94C1\u952D\u53EF\u6362\u7F8A\u6BDB/\u77F3\u5251");
        }
        broadcast(s, "&c\u8D77\u5E8A\u6218\u4E89\u5F00\u59CB \u00B7 \u62C6\u5E8A + \u6B7C\u706D \u00B7 \u8D44\u6E90\u70B9\u4EA7\u94C1/\u91D1/\u7F8A\u6BDB");
    }


    /**
     * Returns false when the player is not in a running BedWars round or is not holding iron in
     * the main hand, and true otherwise, even when the stack is too small to trade. The larger
     * trade is tried first: 10 iron buys a stone sword and leaves 2, and 5 iron buys 16 wool and
     * leaves 1.
     */
    public boolean tryBedWarsTrade(Player p) {
        MinigameSession s = sessionOf(p);
        if (s == null || s.type != MinigameType.BEDWARS || s.phase != MinigameSession.Phase.RUNNING) return false;
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() != Material.IRON_INGOT) return false;
        int amount = hand.getAmount();
        if (amount >= 8) {
            hand.setAmount(amount - 8);
            p.getInventory().addItem(new ItemStack(Material.STONE_SWORD));
            MessageUtil.send(p, "&a\u5151\u6362\uFF1A8 \u94C1 \u2192 \u77F3\u5251");
            return true;
        }
        if (amount >= 4) {
            hand.setAmount(amount - 4);
            p.getInventory().addItem(new ItemStack(Material.WHITE_WOOL, 16));
            MessageUtil.send(p, "&a\u5151\u6362\uFF1A4 \u94C1 \u2192 16 \u7F8A\u6BDB");
            return true;
        }
        MessageUtil.send(p, "&e\u9700\u8981 4 \u94C1\u6362\u7F8A\u6BDB\uFF0C\u6216 8 \u94C1\u6362\u77F3\u5251");
        return true;
    }

    /**
     * Falls back to 0 if getMinHeight throws anything, linkage errors included.
     */
    private static double worldMinY(World world) {
        try {
            return world.getMinHeight();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Teleports players to their assigned spawns again, then sets the border. Template maps keep
     * at least 120 blocks and generated arenas start at 96; both then shrink to 24 blocks over two
     * thirds of the round, never in less than 60 s. Example: 900 s gives 900*2/3 = 600 s of
     * shrinking, while 30 s gives 20, which is raised to 60.
     */
    private void startUhc(MinigameSession s) {
        for (UUID id : s.alive) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            p.setGameMode(GameMode.SURVIVAL);
            p.getInventory().addItem(new ItemStack(Material.STONE_SWORD));
            p.getInventory().addItem(new ItemStack(Material.STONE_AXE));
            p.getInventory().addItem(new ItemStack(Material.STONE_PICKAXE));
            p.getInventory().addItem(new ItemStack(Material.COOKED_BEEF, 16));
            p.getInventory().addItem(new ItemStack(Material.OAK_LOG, 16));
            Location spawn = s.assignedSpawn.getOrDefault(id, new Location(s.world, 0.5, 66, 0.5));
            p.teleport(spawn);
            MessageUtil.send(p, "&6UHC\uFF1A\u65E0\u81EA\u7136\u56DE\u8840\uFF0C\u8FB9\u754C\u4F1A\u6536\u7F29\uFF0C\u575A\u6301\u5230\u6700\u540E\uFF01");
        }
        if (s.world != null) {
            try {
                WorldBorder border = s.world.getWorldBorder();
                Location c = s.world.getSpawnLocation();
                if (!s.islandSpawns.isEmpty()) {
                    double sx = 0, sz = 0;
                    for (Location l : s.islandSpawns) { sx += l.getX(); sz += l.getZ(); }
                    c = new Location(s.world, sx / s.islandSpawns.size(), c.getY(), sz / s.islandSpawns.size());
                }
                boolean templated = mapWorlds.hasTemplate(MinigameType.UHC);
                border.setCenter(templated ? c.getX() : 0.5, templated ? c.getZ() : 0.5);
                border.setSize(templated ? Math.max(120, border.getSize()) : 96);
                border.setDamageAmount(1.0);
                border.setWarningDistance(8);
                long shrinkSec = Math.max(60, s.roundSeconds * 2L / 3);
                // The two-argument setSize animates the change over shrinkSec seconds.
                border.setSize(24, shrinkSec);
                s.uhcBorderShrinking = true;
            } catch (Throwable ignored) { }
            try {
                s.world.setGameRule(GameRule.NATURAL_REGENERATION, false);
            } catch (Throwable ignored) { }
        }
        broadcast(s, "&6UHC \u5F00\u6218 \u00B7 \u8FB9\u754C\u6536\u7F29\u4E2D \u00B7 \u6700\u540E\u4E00\u4EBA\u83B7\u80DC");
    }

    /**
     * Clears the inventory of every alive player, then gives a single TNT to the new holder. The
     * holder is also stored on the session, where onDamage and tick read it.
     */
    private void givePotato(MinigameSession s, UUID id) {
        s.hotPotatoHolder = id;
        for (UUID u : s.alive) {
            Player p = Bukkit.getPlayer(u);
            if (p == null) continue;
            p.getInventory().clear();
            if (u.equals(id)) {
                p.getInventory().addItem(new ItemStack(Material.TNT));
                MessageUtil.send(p, "&c\u4F60\u62FF\u5230\u4E86\u70EB\u624B\u5C71\u828B\uFF01\u5FEB\u6253\u522B\u4EBA\u4F20\u51FA\u53BB");
                titleOne(p, "&c\u70EB\u624B\u5C71\u828B\uFF01", "\u51FB\u4E2D\u522B\u4EBA\u4F20\u9012");
            } else {
                MessageUtil.send(p, "&e\u5C71\u828B\u5728 &c" + name(id) + " &e\u624B\u4E0A");
            }
        }
    }

    /**
     * Runs once per second while the round is running. It first checks each alive player for
     * leaving or falling, then runs the type-specific timers, then the end conditions in order
     * (timeout, last survivor, hide-and-seek outcomes), and finally refreshes the bar.
     */
    private void tick(MinigameSession s) {
        if (s.ending || s.phase != MinigameSession.Phase.RUNNING) return;

        // Iterates a copy because eliminate removes entries from alive.
        for (UUID id : new ArrayList<>(s.alive)) {
            // An elimination above may have ended the match and sent everyone home.
            if (s.ending) return;
            // Players waiting out a BedWars respawn are spectators and may be anywhere, so they
            // are skipped.
            if (s.respawning.contains(id)) continue;
            Player p = Bukkit.getPlayer(id);
            // Being offline, having no world, or standing in another world all count as leaving
            // the arena.
            if (p == null || s.world == null || !p.getWorld().equals(s.world)) {
                eliminate(s, id, "\u79BB\u5F00\u573A\u5730");
                continue;
            }
            // Template worlds use four blocks above the world floor, but at least 16 (8 in UHC): a
            // floor of -64 gives max(-60, 16) = 16. Generated arenas, whose floors sit at y 64,
            // use 50, or 40 in UHC.
            double voidY = Math.max(worldMinY(s.world) + 4, s.type == MinigameType.UHC ? 8 : 16);
            if (!mapWorlds.hasTemplate(s.type)) voidY = s.type == MinigameType.UHC ? 40 : 50;
            if (p.getLocation().getY() < voidY) {
                // Combat modes go through handleFatal so that a BedWars player whose bed still
                // stands respawns instead of being eliminated.
                if (s.type.isCombatMode()) handleFatal(p, null, "\u6389\u5165\u865A\u7A7A");
                else eliminate(s, id, "\u6389\u51FA\u573A\u5730");
            }
        }

        if (s.type == MinigameType.BEDWARS) {
            // generatorTick counts running seconds of BedWars, and generators fire on every third
            // one.
            s.generatorTick++;
            if (s.generatorTick % 3 == 0) tickGenerators(s);
        }

        // For hot potato, endsAt is the holder's fuse: the round length for the first holder, then
        // 20 s after each explosion or loss of the holder.
        if (s.type == MinigameType.HOTPOTATO && s.hotPotatoHolder != null) {
            long left = s.endsAt - System.currentTimeMillis();
            if (left <= 0) {
                eliminate(s, s.hotPotatoHolder, "\u5C71\u828B\u7206\u70B8");
                // A new holder is drawn only while the match goes on with at least two players.
                if (!s.ending && s.alive.size() > 1) {
                    s.endsAt = System.currentTimeMillis() + 20_000;
                    List<UUID> list = new ArrayList<>(s.alive);
                    givePotato(s, list.get((int) (Math.random() * list.size())));
                }
            }
        }

        // Hot potato is excluded because its endsAt is the fuse, not the end of the round.
        if (System.currentTimeMillis() > s.endsAt && s.type != MinigameType.HOTPOTATO) {
            endByTimeout(s);
            return;
        }
        // Hide and seek never ends on a last survivor; its result depends on seekers against
        // hiders.
        if (s.alive.size() <= 1 && s.type != MinigameType.HIDESEEK) {
            endWithAlive(s);
            return;
        }
        if (s.type == MinigameType.HIDESEEK) {
            long hiders = s.alive.stream().filter(u -> !s.seekers.contains(u)).count();
            if (hiders <= 0) {
                endSeekersWin(s);
                return;
            }
            if (System.currentTimeMillis() > s.endsAt) {
                endHidersWin(s);
                return;
            }
        }
        updateBar(s);
    }

    /**
     * Called every third second, so generatorTick is a multiple of 3 here. Iron drops on each
     * call, wool when the count divides by 6, gold by 9 and beef by 15, which means every 3, 6, 9
     * and 15 s. Only owners whose bed is intact produce anything, 1.2 blocks above the centre of
     * their bed block.
     */
    private void tickGenerators(MinigameSession s) {
        for (UUID id : s.bedsIntact) {
            Location bed = s.bedBlocks.get(id);
            if (bed == null || s.world == null) continue;
            Location drop = bed.clone().add(0.5, 1.2, 0.5);
            s.world.dropItemNaturally(drop, new ItemStack(Material.IRON_INGOT, 1));
            if (s.generatorTick % 6 == 0) s.world.dropItemNaturally(drop, new ItemStack(Material.WHITE_WOOL, 4));
            if (s.generatorTick % 9 == 0) s.world.dropItemNaturally(drop, new ItemStack(Material.GOLD_INGOT, 1));
            if (s.generatorTick % 15 == 0) s.world.dropItemNaturally(drop, new ItemStack(Material.COOKED_BEEF, 1));
        }
    }

    /**
     * Finds the session through the damager only, and acts only while both players are alive in
     * it.
     */
    public void onDamage(Player damager, Player victim, double damage) {
        MinigameSession s = sessionOf(damager);
        if (s == null || s.phase != MinigameSession.Phase.RUNNING) return;
        if (!s.alive.contains(damager.getUniqueId()) || !s.alive.contains(victim.getUniqueId())) return;
        switch (s.type) {
            case HIDESEEK -> {
                // A seeker's hit on a hider converts the hider: effects and inventory are wiped
                // and a sword is given. When the last hider is converted, the seekers win at once.
                if (!s.seekers.contains(damager.getUniqueId())) return;
                if (s.seekers.contains(victim.getUniqueId())) return;
                s.seekers.add(victim.getUniqueId());
                victim.getActivePotionEffects().forEach(e -> victim.removePotionEffect(e.getType()));
                victim.getInventory().clear();
                victim.getInventory().addItem(new ItemStack(Material.IRON_SWORD));
                MessageUtil.send(victim, "&c\u4F60\u88AB\u6293\u5230\u4E86\uFF0C\u53D8\u6210\u8FFD\u6355\u8005\uFF01");
                broadcast(s, "&c" + victim.getName() + " \u88AB\u6293\u5230\uFF0C\u52A0\u5165\u8FFD\u6355\uFF01\u5269\u4F59\u8EB2\u85CF &a" + s.alive.stream().filter(u -> !s.seekers.contains(u)).count());
                long hiders = s.alive.stream().filter(u -> !s.seekers.contains(u)).count();
                if (hiders <= 0) endSeekersWin(s);
            }
            case SUMO -> {
                // Push along the horizontal line from damager to victim, scaled to 1.2; setY then
                // replaces the vertical part with a fixed 0.35.
                Vector kb = victim.getLocation().toVector().subtract(damager.getLocation().toVector()).normalize().multiply(1.2).setY(0.35);
                victim.setVelocity(kb);
            }
            case HOTPOTATO -> {
                // Only the holder's hits pass the potato, and it goes to the player who was hit.
                if (!damager.getUniqueId().equals(s.hotPotatoHolder)) return;
                givePotato(s, victim.getUniqueId());
            }
            default -> { }
        }
    }


    /**
     * Ignored outside a running round, for players already out, and while a respawn is pending, so
     * a repeated death event is not counted twice. A BedWars player whose bed stands becomes a
     * spectator and is revived at their assigned spawn after 60 ticks (3 s); anyone else is
     * eliminated.
     */
    public void handleFatal(Player victim, Player killer, String reason) {
        MinigameSession s = sessionOf(victim);
        if (s == null || s.phase != MinigameSession.Phase.RUNNING) return;
        if (!s.alive.contains(victim.getUniqueId())) return;
        if (s.respawning.contains(victim.getUniqueId())) return;

        if (s.type == MinigameType.BEDWARS && s.hasBed(victim.getUniqueId())) {
            s.respawning.add(victim.getUniqueId());
            victim.setGameMode(GameMode.SPECTATOR);
            victim.getInventory().clear();
            // setHealth throws when the value is above the player's maximum health, so the call is
            // wrapped.
            try { victim.setHealth(20.0); } catch (Throwable ignored) { }
            victim.setFireTicks(0);
            String killerName = killer != null ? killer.getName() : reason;
            broadcast(s, "&e" + victim.getName() + " &7\u88AB\u51FB\u5012\uFF08" + killerName + "\uFF09\u00B7 &a\u5E8A\u4ECD\u5728\uFF0C3 \u79D2\u540E\u590D\u6D3B");
            titleOne(victim, "&e\u590D\u6D3B\u4E2D", "3 \u79D2");
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The delayed task checks again: a round that ended or a player who left in the
                // meantime cancels the revival, and a bed broken during the wait eliminates the
                // player.
                if (s.ending || !s.players.contains(victim.getUniqueId())) return;
                s.respawning.remove(victim.getUniqueId());
                if (!s.hasBed(victim.getUniqueId())) {
                    eliminate(s, victim.getUniqueId(), "\u5E8A\u5DF2\u88AB\u62C6");
                    return;
                }
                Location spawn = s.assignedSpawn.getOrDefault(victim.getUniqueId(), new Location(s.world, 0.5, 66, 0.5));
                victim.teleport(spawn);
                victim.setGameMode(GameMode.SURVIVAL);
                try { victim.setHealth(20.0); } catch (Throwable ignored) { }
                victim.setFoodLevel(20);
                victim.getInventory().clear();
                victim.getInventory().addItem(new ItemStack(Material.WOODEN_SWORD));
                victim.getInventory().addItem(new ItemStack(Material.WHITE_WOOL, 16));
                titleOne(victim, "&a\u5DF2\u590D\u6D3B", "\u5B88\u4F4F\u4F60\u7684\u5E8A\uFF01");
            }, 60L);
            return;
        }

        String msg = killer != null ? "\u88AB " + killer.getName() + " \u51FB\u8D25" : reason;
        eliminate(s, victim.getUniqueId(), msg);
    }


    /**
     * Returns true outside a running session, for any block in Spleef, and for a bed bound in this
     * BedWars round, whether the player's own or someone else's. Returns false for beds with no
     * owner and for every other block in other rounds. In Spleef only blocks whose material name
     * contains SNOW are turned to air here.
     */
    public boolean onBreak(Player p, Block block) {
        MinigameSession s = sessionOf(p);
        if (s == null || s.phase != MinigameSession.Phase.RUNNING) return true;
        if (s.type == MinigameType.SPLEEF) {
            Material t = block.getType();
            if (t == Material.SNOW_BLOCK || t == Material.SNOW || t.name().contains("SNOW")) {
                block.setType(Material.AIR);
            }
            return true;
        }
        if (s.type == MinigameType.BEDWARS && isBed(block.getType())) {
            UUID owner = findBedOwner(s, block.getLocation());
            if (owner == null) return false;
            if (owner.equals(p.getUniqueId())) {
                MessageUtil.send(p, "&c\u4E0D\u80FD\u62C6\u81EA\u5DF1\u7684\u5E8A");
                return true;
            }
            destroyBed(s, owner, p);
            return true;
        }
        return false;
    }

    /**
     * Building is allowed only during a running round of a combat-mode type.
     */
    public boolean allowBuild(Player p) {
        MinigameSession s = sessionOf(p);
        if (s == null || s.phase != MinigameSession.Phase.RUNNING) return false;
        return s.type.isCombatMode();
    }

    /**
     * A block at the stored position in the same world matches directly. Otherwise, any block at
     * the same height within one block in x and z of an intact bed's stored point matches too,
     * which covers the other half of a two-block bed.
     */
    private UUID findBedOwner(MinigameSession s, Location loc) {
        for (Map.Entry<UUID, Location> e : s.bedBlocks.entrySet()) {
            Location b = e.getValue();
            if (b.getWorld() != null && b.getWorld().equals(loc.getWorld()) && b.getBlockX() == loc.getBlockX() && b.getBlockY() == loc.getBlockY() && b.getBlockZ() == loc.getBlockZ()) {
                return e.getKey();
            }
            if (Math.abs(b.getBlockX() - loc.getBlockX()) <= 1 && b.getBlockY() == loc.getBlockY() && Math.abs(b.getBlockZ() - loc.getBlockZ()) <= 1 && s.bedsIntact.contains(e.getKey())) return e.getKey();
        }
        return null;
    }

    private void destroyBed(MinigameSession s, UUID owner, Player breaker) {
        // bedsIntact.remove doubles as the guard: breaking the same bed again returns at once, so
        // the broadcast goes out only once.
        if (!s.bedsIntact.remove(owner)) return;
        Location bed = s.bedBlocks.get(owner);
        if (bed != null) clearBedBlocks(bed);
        broadcast(s, "&c" + breaker.getName() + " \u62C6\u6389\u4E86 &e" + name(owner) + " &c\u7684\u5E8A\uFF01");
        Player op = Bukkit.getPlayer(owner);
        if (op != null) {
            titleOne(op, "&c\u5E8A\u88AB\u62C6\u4E86\uFF01", "\u518D\u6B7B\u5C31\u4F1A\u6DD8\u6C70");
            MessageUtil.send(op, "&c\u4F60\u7684\u5E8A\u88AB &e" + breaker.getName() + " &c\u62C6\u6BC1\uFF0C\u6B7B\u4EA1\u5C06\u65E0\u6CD5\u590D\u6D3B");
        }
    }

    /**
     * For a FOOT half the other half lies in the facing direction, and for a HEAD half it lies
     * opposite. Both halves are cleared, then any bed block in the four horizontal neighbours,
     * which also covers beds whose data could not be read.
     */
    private void clearBedBlocks(Location foot) {
        Block b = foot.getBlock();
        if (isBed(b.getType())) {
            Block other = null;
            try {
                if (b.getBlockData() instanceof Bed bed) {
                    other = b.getRelative(bed.getFacing());
                    if (bed.getPart() == Bed.Part.HEAD) other = b.getRelative(bed.getFacing().getOppositeFace());
                }
            } catch (Throwable ignored) { }
            b.setType(Material.AIR);
            if (other != null && isBed(other.getType())) other.setType(Material.AIR);
            for (BlockFace f : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
                Block n = b.getRelative(f);
                if (isBed(n.getType())) n.setType(Material.AIR);
            }
        }
    }

    /**
     * A player not in alive is ignored, so repeated calls change nothing. Losing the hot-potato
     * holder passes the potato on and restarts the 20 s fuse, and any type but hide and seek ends
     * once one or no player remains.
     */
    private void eliminate(MinigameSession s, UUID id, String reason) {
        if (!s.alive.remove(id)) return;
        s.respawning.remove(id);
        s.bedsIntact.remove(id);
        Player p = Bukkit.getPlayer(id);
        if (p != null) {
            MessageUtil.send(p, "&c\u6DD8\u6C70\uFF1A" + reason);
            p.setGameMode(GameMode.SPECTATOR);
            p.getInventory().clear();
            titleOne(p, "&c\u6DD8\u6C70", reason);
        }
        broadcast(s, "&7" + name(id) + " \u88AB\u6DD8\u6C70\uFF08" + reason + "\uFF09\u00B7 \u5269\u4F59 &e" + s.alive.size());
        if (s.type == MinigameType.HOTPOTATO && id.equals(s.hotPotatoHolder) && s.alive.size() > 1) {
            List<UUID> list = new ArrayList<>(s.alive);
            givePotato(s, list.get((int) (Math.random() * list.size())));
            s.endsAt = System.currentTimeMillis() + 20_000;
        }
        if (s.type != MinigameType.HIDESEEK && s.alive.size() <= 1) endWithAlive(s);
    }

    private void endByTimeout(MinigameSession s) {
        // A timeout in hide and seek counts as a hider win; in every other type the survivors win.
        if (s.type == MinigameType.HIDESEEK) endHidersWin(s);
        else endWithAlive(s);
    }

    private void endHidersWin(MinigameSession s) {
        List<UUID> winners = new ArrayList<>();
        // Winners are the alive players who were never turned into seekers.
        for (UUID id : s.alive) if (!s.seekers.contains(id)) winners.add(id);
        finish(s, winners, "\u8EB2\u85CF\u65B9\u80DC\u5229\uFF01");
    }

    private void endSeekersWin(MinigameSession s) {
        // seekers includes hiders converted during the round.
        finish(s, new ArrayList<>(s.seekers), "\u8FFD\u6355\u65B9\u80DC\u5229\uFF01");
    }

    private void endWithAlive(MinigameSession s) {
        finish(s, new ArrayList<>(s.alive), "\u83B7\u80DC\uFF01");
    }

    /**
     * ending is set first, so calls arriving again from eliminate, tick or the respawn task return
     * at once. Online winners get rewardWin when it is positive and an economy exists; the amount
     * shown is cut to an int. cleanup then tears everything down.
     */
    private void finish(MinigameSession s, List<UUID> winners, String title) {
        if (s.ending) return;
        s.ending = true;
        s.phase = MinigameSession.Phase.ENDING;
        title(s, "&a" + title, s.type.label);
        StringBuilder names = new StringBuilder();
        for (UUID id : winners) {
            if (names.length() > 0) names.append("\u3001");
            names.append(name(id));
            Player p = Bukkit.getPlayer(id);
            if (p != null && rewardWin() > 0 && plugin.getEconomyService() != null) {
                plugin.getEconomyService().deposit(p, rewardWin());
                MessageUtil.send(p, "&a\u80DC\u5229\u5956\u52B1 &e" + (int) rewardWin() + " \u91D1\u5E01");
            }
        }
        broadcast(s, "&a" + title + (names.length() == 0 ? "" : " &e" + names));
        cleanup(s);
    }

    /**
     * Also takes the player out of any queue, with a message. Removing the player from every
     * session set before restore keeps tick and the respawn task from touching them. An emptied
     * session is cleaned up directly, with no winner and no rewards; otherwise a running round
     * down to one alive player ends normally.
     */
    public void leave(Player p) {
        leaveQueue(p, true);
        MinigameSession s = sessionOf(p);
        if (s == null) return;
        s.players.remove(p.getUniqueId());
        s.alive.remove(p.getUniqueId());
        s.seekers.remove(p.getUniqueId());
        s.bedsIntact.remove(p.getUniqueId());
        s.respawning.remove(p.getUniqueId());
        playerSession.remove(p.getUniqueId());
        if (s.bar != null) s.bar.removePlayer(p);
        s.restore(p);
        MessageUtil.send(p, "&e\u5DF2\u79BB\u5F00\u5C0F\u6E38\u620F");
        if (!s.ending && s.players.isEmpty()) {
            s.ending = true;
            cleanup(s);
        } else if (!s.ending && s.phase == MinigameSession.Phase.RUNNING && s.type != MinigameType.HIDESEEK && s.alive.size() <= 1) {
            endWithAlive(s);
        }
    }

    /**
     * Cancels the current task, whether countdown or tick, restores online players and unbinds all
     * players, offline ones included. The world field is nulled before unloading so that
     * sessionByWorld and later code no longer see it. Dropped items are removed and the border
     * reset, then the world is unloaded without saving; its folder is deleted only after a
     * successful unload.
     */
    private void cleanup(MinigameSession s) {
        // A negative id means no task was stored.
        if (s.taskId >= 0) Bukkit.getScheduler().cancelTask(s.taskId);
        for (UUID id : new ArrayList<>(s.players)) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                if (s.bar != null) s.bar.removePlayer(p);
                s.restore(p);
            }
            playerSession.remove(id);
        }
        s.players.clear();
        if (s.bar != null) s.bar.removeAll();
        sessions.remove(s.instanceId);
        World w = s.world;
        s.world = null;
        if (w != null) {
            try {
                w.getWorldBorder().reset();
            } catch (Throwable ignored) { }
            try {
                for (Item item : w.getEntitiesByClass(Item.class)) {
                    item.remove();
                }
            } catch (Throwable ignored) { }
            File folder = w.getWorldFolder();
            mapWorlds.invalidateBedCache(w);
            boolean unloaded = Bukkit.unloadWorld(w, false);
            if (unloaded) {
                // While the plug-in is disabling no task may be scheduled, so the folder goes now.
                if (plugin.isEnabled()) Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> deleteFolder(folder), 40L);
                else deleteFolder(folder);
            } else {
                plugin.getLogger().warning("[\u5C0F\u6E38\u620F] \u4E16\u754C\u5378\u8F7D\u5931\u8D25\uFF0C\u8DF3\u8FC7\u5220\u9664: " + folder.getName());
            }
        }
    }

    /**
     * ending is set before cleanup so that timers still queued skip their work; the queues are
     * emptied without telling anyone.
     */
    public void shutdown() {
        for (MinigameSession s : new ArrayList<>(sessions.values())) {
            s.ending = true;
            cleanup(s);
        }
        queues.values().forEach(List::clear);
    }


    /**
     * Builds a generated arena with room for at least two players, even when only one is present.
     * It then sets spawn (0, 66, 0) and time 6000, which is noon. Fall damage is off only in Sumo,
     * and natural regeneration is on except in UHC.
     */
    private void buildArena(MinigameSession s, int playerCount) {
        World world = s.world;
        switch (s.type) {
            case BEDWARS -> buildBedWarsArena(s, Math.max(playerCount, 2));
            case SKYWARS -> buildSkyWarsArena(s, Math.max(playerCount, 2));
            case UHC -> buildUhcArena(s, Math.max(playerCount, 2));
            default -> buildClassicArena(s);
        }
        world.setSpawnLocation(0, 66, 0);
        try {
            world.setGameRule(GameRule.DO_MOB_SPAWNING, false);
            world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            world.setGameRule(GameRule.KEEP_INVENTORY, true);
            world.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, false);
            world.setGameRule(GameRule.FALL_DAMAGE, s.type != MinigameType.SUMO);
            if (s.type != MinigameType.UHC) world.setGameRule(GameRule.NATURAL_REGENERATION, true);
        } catch (Throwable ignored) { }
        world.setTime(6000L);
    }

    /**
     * Sumo gets a round red sandstone disc of radius 8 with no walls. Other types get a square
     * floor of side 2r+1 at y 64 (37 by 37 for r 18), walled 6 blocks high along its edge except
     * in Spleef. Hide and seek adds 25 random leaf pillars two blocks high, and 40% of them get
     * hay at the bottom.
     */
    private void buildClassicArena(MinigameSession s) {
        World world = s.world;
        int r = switch (s.type) {
            case SUMO -> 8;
            case SPLEEF -> 16;
            default -> 18;
        };
        Material floor = switch (s.type) {
            case SUMO -> Material.RED_SANDSTONE;
            case SPLEEF -> Material.SNOW_BLOCK;
            case HOTPOTATO -> Material.NETHERRACK;
            default -> Material.GRASS_BLOCK;
        };
        Material wall = Material.STONE_BRICKS;
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                boolean edge = Math.abs(x) == r || Math.abs(z) == r;
                if (s.type == MinigameType.SUMO) {
                    if (x * x + z * z <= r * r) world.getBlockAt(x, 64, z).setType(floor);
                } else {
                    world.getBlockAt(x, 64, z).setType(floor);
                    if (edge && s.type != MinigameType.SPLEEF) {
                        for (int y = 65; y <= 70; y++) world.getBlockAt(x, y, z).setType(wall);
                    }
                }
            }
        }
        if (s.type == MinigameType.HIDESEEK) {
            for (int i = 0; i < 25; i++) {
                // x and z range over -r+2 to r-3: for r 18, (int)(random*32) lies in 0..31, giving
                // -16..15.
                int x = (int) (Math.random() * (r * 2 - 4)) - r + 2;
                int z = (int) (Math.random() * (r * 2 - 4)) - r + 2;
                world.getBlockAt(x, 65, z).setType(Material.OAK_LEAVES);
                world.getBlockAt(x, 66, z).setType(Material.OAK_LEAVES);
                if (Math.random() < 0.4) {
                    world.getBlockAt(x, 65, z).setType(Material.HAY_BLOCK);
                }
            }
        }
        // A single spawn at the centre, shared by every player.
        s.islandSpawns.add(new Location(world, 0.5, 66, 0.5));
    }

    /**
     * Builds a centre disc with a chest, then n islands (2 to 12) evenly spaced on a 28-block
     * circle, each with a chest. Example with n 4: island 1 sits at angle π/2, which is (0, 28).
     */
    private void buildSkyWarsArena(MinigameSession s, int islands) {
        World world = s.world;
        fillDisk(world, 0, 64, 0, 4, Material.GRASS_BLOCK);
        world.getBlockAt(0, 65, 0).setType(Material.CHEST);
        fillChestLoot(world.getBlockAt(0, 65, 0));
        int n = Math.min(12, Math.max(2, islands));
        double radius = 28;
        for (int i = 0; i < n; i++) {
            double ang = 2 * Math.PI * i / n;
            int cx = (int) Math.round(Math.cos(ang) * radius);
            int cz = (int) Math.round(Math.sin(ang) * radius);
            fillDisk(world, cx, 64, cz, 3, Material.GRASS_BLOCK);
            fillDisk(world, cx, 63, cz, 2, Material.STONE);
            world.getBlockAt(cx, 65, cz).setType(Material.CHEST);
            fillChestLoot(world.getBlockAt(cx, 65, cz));
            // Planks lie on the line toward the centre, from 24 down to 16 blocks out, at floor
            // height.
            for (int t = 4; t <= 12; t++) {
                int bx = (int) Math.round(Math.cos(ang) * (radius - t));
                int bz = (int) Math.round(Math.sin(ang) * (radius - t));
                world.getBlockAt(bx, 64, bz).setType(Material.OAK_PLANKS);
            }
            s.islandSpawns.add(new Location(world, cx + 0.5, 66, cz + 0.5));
        }
    }

    private void buildBedWarsArena(MinigameSession s, int islands) {
        World world = s.world;
        fillDisk(world, 0, 64, 0, 5, Material.STONE);
        fillDisk(world, 0, 65, 0, 3, Material.IRON_BLOCK);
        world.getBlockAt(0, 65, 0).setType(Material.DIAMOND_BLOCK);
        // Places 2 to 8 islands on a 32-block circle, each floored in its own wool colour chosen
        // by index.
        int n = Math.min(8, Math.max(2, islands));
        double radius = 32;
        Material[] wool = {
                Material.RED_WOOL, Material.BLUE_WOOL, Material.GREEN_WOOL, Material.YELLOW_WOOL,
                Material.ORANGE_WOOL, Material.PURPLE_WOOL, Material.CYAN_WOOL, Material.PINK_WOOL
        };
        for (int i = 0; i < n; i++) {
            double ang = 2 * Math.PI * i / n;
            int cx = (int) Math.round(Math.cos(ang) * radius);
            int cz = (int) Math.round(Math.sin(ang) * radius);
            Material teamWool = wool[i % wool.length];
            fillDisk(world, cx, 64, cz, 4, teamWool);
            fillDisk(world, cx, 63, cz, 4, Material.STONE);
            // A 7-block row of stone bricks along x, four high (y 65 to 68), placed 4 blocks
            // inward from the island centre.
            for (int dx = -3; dx <= 3; dx++) {
                for (int y = 65; y <= 68; y++) {
                    int bx = cx - (int) Math.round(Math.cos(ang) * 4) + dx;
                    int bz = cz - (int) Math.round(Math.sin(ang) * 4);
                    world.getBlockAt(bx, y, bz).setType(Material.STONE_BRICKS);
                }
            }
            Location spawn = new Location(world, cx + 0.5, 66, cz + 0.5);
            s.islandSpawns.add(spawn);
        }
    }

    /**
     * Builds a disc of radius 48, three layers deep. Of 40 tree attempts, those outside radius 44
     * are skipped, so fewer trees may appear. It adds 12 loot chests, n spawns (2 to 16) on a
     * 36-block circle, and a 100-block border at the origin that startUhc later replaces.
     */
    private void buildUhcArena(MinigameSession s, int players) {
        World world = s.world;
        int r = 48;
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                if (x * x + z * z > r * r) continue;
                world.getBlockAt(x, 64, z).setType(Material.GRASS_BLOCK);
                world.getBlockAt(x, 63, z).setType(Material.DIRT);
                world.getBlockAt(x, 62, z).setType(Material.STONE);
            }
        }
        for (int i = 0; i < 40; i++) {
            int x = (int) (Math.random() * (r * 2 - 8)) - r + 4;
            int z = (int) (Math.random() * (r * 2 - 8)) - r + 4;
            if (x * x + z * z > (r - 4) * (r - 4)) continue;
            world.getBlockAt(x, 65, z).setType(Material.OAK_LOG);
            world.getBlockAt(x, 66, z).setType(Material.OAK_LOG);
            world.getBlockAt(x, 67, z).setType(Material.OAK_LOG);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    world.getBlockAt(x + dx, 68, z + dz).setType(Material.OAK_LEAVES);
                }
            }
        }
        for (int i = 0; i < 12; i++) {
            int x = (int) (Math.random() * (r * 2 - 10)) - r + 5;
            int z = (int) (Math.random() * (r * 2 - 10)) - r + 5;
            world.getBlockAt(x, 65, z).setType(Material.CHEST);
            fillChestLoot(world.getBlockAt(x, 65, z));
        }
        int n = Math.min(16, Math.max(2, players));
        double radius = 36;
        for (int i = 0; i < n; i++) {
            double ang = 2 * Math.PI * i / n;
            int cx = (int) Math.round(Math.cos(ang) * radius);
            int cz = (int) Math.round(Math.sin(ang) * radius);
            s.islandSpawns.add(new Location(world, cx + 0.5, 66, cz + 0.5));
        }
        try {
            WorldBorder border = world.getWorldBorder();
            border.setCenter(0.5, 0.5);
            border.setSize(100);
        } catch (Throwable ignored) { }
    }

    /**
     * Places a two-block red bed two blocks south of the spawn block. For spawn (cx+0.5, 66,
     * cz+0.5) the foot is at (cx, 66, cz+2) and the head at (cx, 66, cz+3), facing south (+z). The
     * block data is rebuilt with part and facing so both halves form one bed; if that throws, only
     * the foot block is set. The foot location is what findBedOwner and tickGenerators use.
     */
    private void placePlayerBed(MinigameSession s, UUID playerId, Location spawn) {
        World w = s.world;
        if (w == null) return;
        int x = spawn.getBlockX();
        int y = spawn.getBlockY() - 1;
        int z = spawn.getBlockZ() + 2;
        Block foot = w.getBlockAt(x, y + 1, z);
        Block head = w.getBlockAt(x, y + 1, z + 1);
        Material bedMat = Material.RED_BED;
        try {
            foot.setType(bedMat);
            head.setType(bedMat);
            if (foot.getBlockData() instanceof Bed b1
                    && head.getBlockData() instanceof Bed b2) {
                b1.setPart(Bed.Part.FOOT);
                b1.setFacing(BlockFace.SOUTH);
                b2.setPart(Bed.Part.HEAD);
                b2.setFacing(BlockFace.SOUTH);
                foot.setBlockData(b1);
                head.setBlockData(b2);
            }
        } catch (Throwable ignored) {
            foot.setType(bedMat);
        }
        s.bedBlocks.put(playerId, foot.getLocation());
        s.bedsIntact.add(playerId);
    }

    /**
     * Fills the integer points with x²+z² ≤ r² at one height; r 3 covers 29 blocks.
     */
    private static void fillDisk(World world, int cx, int y, int cz, int r, Material mat) {
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                if (x * x + z * z <= r * r) world.getBlockAt(cx + x, y, cz + z).setType(mat);
            }
        }
    }

    private static void fillChestLoot(Block block) {
        // Only chest block states are filled. The contents are fixed apart from a 35% chance of an
        // ender pearl and a 25% chance of a diamond, and update writes the state back to the
        // block.
        if (!(block.getState() instanceof Chest chest)) return;
        try {
            Inventory inv = chest.getBlockInventory();
            inv.clear();
            inv.addItem(new ItemStack(Material.IRON_SWORD));
            inv.addItem(new ItemStack(Material.IRON_INGOT, 8));
            inv.addItem(new ItemStack(Material.GOLDEN_APPLE, 1));
            inv.addItem(new ItemStack(Material.ARROW, 16));
            inv.addItem(new ItemStack(Material.OAK_PLANKS, 32));
            inv.addItem(new ItemStack(Material.COOKED_BEEF, 4));
            if (Math.random() < 0.35) inv.addItem(new ItemStack(Material.ENDER_PEARL, 1));
            if (Math.random() < 0.25) inv.addItem(new ItemStack(Material.DIAMOND, 1));
            chest.update();
        } catch (Throwable ignored) { }
    }

    private static boolean isBed(Material m) {
        if (m == null) return false;
        String n = m.name();
        // Matches current bed material names ending in _BED as well as the names BED and
        // BED_BLOCK.
        return n.endsWith("_BED") || n.equals("BED") || n.equals("BED_BLOCK");
    }

    private Location randomRing(World w, int radius) {
        // A random point on a circle of the given radius around the block centre, at the arena
        // standing height of 66.
        double ang = Math.random() * Math.PI * 2;
        return new Location(w, Math.cos(ang) * radius + 0.5, 66, Math.sin(ang) * radius + 0.5);
    }

    /**
     * Time left in whole seconds, as a fraction of the round, for example 90 of 180 s gives 0.5.
     * It is clamped to 0.01..1.0, which keeps the bar visible at zero and valid when endsAt is not
     * yet set.
     */
    private void updateBar(MinigameSession s) {
        if (s.bar == null) return;
        long left = Math.max(0, (s.endsAt - System.currentTimeMillis()) / 1000);
        double prog = Math.max(0.01, Math.min(1.0, (double) left / Math.max(1, s.roundSeconds)));
        String extra;
        if (s.type == MinigameType.HIDESEEK) {
            extra = " &7\u8EB2\u85CF &a" + s.alive.stream().filter(u -> !s.seekers.contains(u)).count();
        } else if (s.type == MinigameType.BEDWARS) {
            extra = " &7\u5B58\u6D3B &a" + s.alive.size() + " &7\u5E8A &e" + s.bedsIntact.size();
        } else {
            extra = " &7\u5B58\u6D3B &a" + s.alive.size();
        }
        s.bar.setTitle(MessageUtil.color("&d" + s.type.label + extra + " &8| &f" + left + "s"));
        s.bar.setProgress(prog);
    }

    private void broadcast(MinigameSession s, String msg) {
        // Iterates a copy so that a leave during sending cannot disturb the loop.
        for (UUID id : new ArrayList<>(s.players)) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) MessageUtil.send(p, msg);
        }
    }

    private void title(MinigameSession s, String t, String sub) {
        for (UUID id : new ArrayList<>(s.players)) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) titleOne(p, t, sub);
        }
    }

    private void titleOne(Player p, String t, String sub) {
        // Fade-in 5, stay 30 and fade-out 5 ticks.
        p.sendTitle(MessageUtil.color(t), MessageUtil.color(sub), 5, 30, 5);
    }

    private static String name(UUID id) {
        // Uses the offline-player lookup so that names still resolve for players who left; unknown
        // names show as "?".
        String n = Bukkit.getOfflinePlayer(id).getName();
        return n == null ? "?" : n;
    }

    private static void applyInvis(Player p, int ticks) {
        applyEffect(p, "INVISIBILITY", ticks, 0);
    }

    /**
     * Returns false when the name does not resolve or the call throws, so callers can retry with
     * another name. Ambient and particles are both off.
     */
    private static boolean applyEffect(Player p, String name, int ticks, int amp) {
        try {
            PotionEffectType type = PotionEffectType.getByName(name);
            if (type == null) return false;
            p.addPotionEffect(new PotionEffect(type, ticks, amp, false, false));
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * addUnsafeEnchantment skips level and item checks, and a name that does not resolve is
     * skipped silently.
     */
    private static void enchant(ItemStack item, String name, int level) {
        try {
            Enchantment ench = Enchantment.getByName(name);
            if (ench != null) item.addUnsafeEnchantment(ench, level);
        } catch (Throwable ignored) { }
    }

    /**
     * Asks for a flat world whose only layer is air, in the void biome, with no structures. If
     * generatorSettings throws, the default flat settings remain.
     */
    private static World createVoidWorld(String name) {
        WorldCreator wc = new WorldCreator(name);
        wc.type(WorldType.FLAT);
        wc.generateStructures(false);
        try {
            wc.generatorSettings("{\"layers\":[{\"block\":\"air\",\"height\":1}],\"biome\":\"the_void\"}");
        } catch (Throwable ignored) {
        }
        return Bukkit.createWorld(wc);
    }

    /**
     * Deletes depth-first. Failed deletions are ignored, so a folder that still holds an
     * undeletable file stays behind.
     */
    private static void deleteFolder(File folder) {
        if (folder == null || !folder.exists()) return;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) deleteFolder(f);
                else f.delete();
            }
        }
        folder.delete();
    }

    /**
     * Lists all types, disabled ones included, marked by state, with queue size against the
     * minimum; the size is read without taking the queue's lock.
     */
    public void list(Player p) {
        MessageUtil.send(p, "&d===== \u5C0F\u6E38\u620F =====");
        for (MinigameType t : MinigameType.values()) {
            boolean on = gameEnabled(t);
            int q = queues.get(t).size();
            MessageUtil.send(p, (on ? "&a\u25CF " : "&c\u25CB ") + "&e" + t.id + " &f" + t.label
                    + " &7\u00B7 \u6392\u961F " + q + "/" + minPlayers(t) + " &8" + t.desc);
        }
        MessageUtil.send(p, "&7/mg join <id> \u00B7 /mg leave \u00B7 /mg list");
        MessageUtil.send(p, "&8\u65B0\u73A9\u6CD5: skywars \u00B7 bedwars \u00B7 uhc");
    }
}
