/*
 * Keeps a registry of named fake-player workstations keyed by lower-cased name. It stores them as
 * YAML in the cloud data store under "shengdian" and brings each one back as an invulnerable armor
 * stand without gravity at its saved position. Spawning a bot loads its chunk, replaces any live
 * stand, adds plugin chunk tickets in a square around it and starts a repeating task that, every
 * intervalTicks, either hits the nearest non-player living entity or toggles the block it faces.
 * The public commands check owner or admin permission, change the Bot, respawn or reschedule it,
 * and save at once. Creation, the delayed spawn after load, restart and each action tick are gated
 * by on(), which combines module state, a config flag and soft-dependency suppression.
 */
package com.selmetix.shengdian;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.type.Switch;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Fake-player workstations (persistent, assigned to a player, re-created on load).
 * Backed by ArmorStands with an attached action loop + plugin chunk tickets to keep chunks loading.
 * Feature-gated by shengdian + fallback (suppressed when another plugin owns bots).
 */
public final class FakeBotManager {
    private final SelmeTix plugin;
    /**
     * NONE schedules no task; ATTACK and USE select the branch that tick runs.
     */
    public enum Action { NONE, ATTACK, USE }

    /**
     * Mixes persisted fields (name through intervalTicks, written by save) with runtime state:
     * stand, taskId and tickets are rebuilt by spawn and released by despawn.
     */
    public static final class Bot {
        public final String name;
        /**
         * Null when the stored owner is blank or not a valid UUID; canManage then lets only admins
         * manage the bot.
         */
        public UUID owner;
        public String world;
        public double x, y, z;
        public float yaw, pitch;
        public Action action = Action.NONE;
        /**
         * Period of the action task in ticks; load floors it at 1 and setAction clamps it to
         * 1..200.
         */
        public int intervalTicks = 20;
        // runtime
        public transient ArmorStand stand;
        /**
         * -1 means no action task is scheduled; stopAction relies on this sentinel.
         */
        public transient int taskId = -1;
        /**
         * Each entry is an int[]{chunkX, chunkZ} for a ticket this bot holds; clearTickets only
         * releases entries of that shape.
         */
        public final transient List<Object> tickets = new ArrayList<>();
        public Bot(String name) { this.name = name; }
    }

    /**
     * Keys are name.toLowerCase(Locale.ROOT), so lookups ignore case; the concurrent map's
     * iterators do not fail when entries are added or removed during a loop.
     */
    private final Map<String, Bot> bots = new ConcurrentHashMap<>();

    public FakeBotManager(SelmeTix plugin) { this.plugin = plugin; }

    /**
     * All three must pass: module active, fake-bots flag (default true), and no suppression of
     * "shengdian-bots"; a null soft-depend handler counts as not suppressed.
     */
    private boolean on() {
        if (!plugin.moduleActive("shengdian")) return false;
        if (!plugin.getConfig().getBoolean("modules.shengdian.fake-bots", true)) return false;
        return plugin.getSoftDepend() == null || !plugin.getSoftDepend().isSuppressed("shengdian-bots");
    }

    public boolean isAvailable() { return on(); }

    /**
     * Checks the same conditions as on(), in the same order, and returns the message for the first
     * that fails; the last return is used when none of them fail.
     */
    public String unavailableReason() {
        if (!plugin.moduleActive("shengdian")) {
            return plugin.moduleInactiveReason("shengdian");
        }
        if (!plugin.getConfig().getBoolean("modules.shengdian.fake-bots", true)) {
            return "\u5047\u4eba\u529f\u80fd\u672a\u5728\u7f51\u7ad9\u5f00\u542f";
        }
        if (plugin.getSoftDepend() != null && plugin.getSoftDepend().isSuppressed("shengdian-bots")) {
            String by = plugin.getSoftDepend().suppressedByPlugin("shengdian-bots");
            return by != null ? "\u5df2\u7531 " + by + " \u63a5\u7ba1\u5047\u4eba" : "\u5df2\u7531\u5176\u5b83\u5047\u4eba\u63d2\u4ef6\u63a5\u7ba1";
        }
        return "\u5047\u4eba\u4e0d\u53ef\u7528";
    }

    public Collection<Bot> all() { return bots.values(); }
    /**
     * A null or unknown name yields null; "Miner" and "miner" find the same bot.
     */
    public Bot get(String name) {
        if (name == null) return null;
        return bots.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Despawns and drops the current bots first, so a reload starts from an empty registry with
     * the old stands removed; with no cloud store or no bots section the registry stays empty.
     */
    public void load() {
        despawnAll();
        bots.clear();
        if (plugin.getCloudDataStore() == null) return;
        YamlConfiguration yaml = plugin.getCloudDataStore().getYaml("shengdian");
        ConfigurationSection sec = yaml.getConfigurationSection("bots");
        if (sec == null) return;
        for (String key : sec.getKeys(false)) {
            ConfigurationSection b = sec.getConfigurationSection(key);
            if (b == null) continue;
            // The stored name takes precedence over the section key, and the map key is recomputed
            // from it.
            Bot bot = new Bot(b.getString("name", key));
            String owner = b.getString("owner", "");
            // An unparseable owner string is ignored and owner stays null.
            if (!owner.isBlank()) try { bot.owner = UUID.fromString(owner); } catch (Exception ignored) {}
            bot.world = b.getString("world", "world");
            bot.x = b.getDouble("x"); bot.y = b.getDouble("y"); bot.z = b.getDouble("z");
            bot.yaw = (float) b.getDouble("yaw"); bot.pitch = (float) b.getDouble("pitch");
            // The value is upper-cased first, so "attack" works; anything still not an Action
            // becomes NONE.
            try { bot.action = Action.valueOf(b.getString("action", "NONE").toUpperCase(Locale.ROOT)); } catch (Exception ex) { bot.action = Action.NONE; }
            // Floored at 1, e.g. a stored 0 or -5 becomes 1; unlike setAction, no upper bound is
            // applied here.
            bot.intervalTicks = Math.max(1, b.getInt("interval", 20));
            // Two sections whose names differ only in case map to one key, and the later one
            // replaces the earlier.
            bots.put(bot.name.toLowerCase(Locale.ROOT), bot);
        }
        if (on()) {
            // Spawning runs 40 ticks later; spawn skips any bot whose world is not loaded at that
            // point.
            Bukkit.getScheduler().runTaskLater(plugin, this::spawnAll, 40L);
        }
    }

    /**
     * Rebuilds the whole document from the registry and replaces the stored one, so removed bots
     * vanish from storage; nothing is written without a cloud store or when persist-bots is false.
     */
    public void save() {
        if (plugin.getCloudDataStore() == null) return;
        if (!plugin.getConfig().getBoolean("modules.shengdian.persist-bots", true)) return;
        YamlConfiguration yaml = new YamlConfiguration();
        for (Bot bot : bots.values()) {
            // Reads the live stand's position first, so a stand turned by lookAt is saved with its
            // current facing.
            syncLoc(bot);
            String p = "bots." + bot.name.toLowerCase(Locale.ROOT);
            yaml.set(p + ".name", bot.name);
            yaml.set(p + ".owner", bot.owner == null ? "" : bot.owner.toString());
            yaml.set(p + ".world", bot.world);
            yaml.set(p + ".x", bot.x); yaml.set(p + ".y", bot.y); yaml.set(p + ".z", bot.z);
            yaml.set(p + ".yaw", bot.yaw); yaml.set(p + ".pitch", bot.pitch);
            yaml.set(p + ".action", bot.action.name());
            yaml.set(p + ".interval", bot.intervalTicks);
        }
        plugin.getCloudDataStore().putYaml("shengdian", yaml);
    }

    /**
     * Returns null on success, an error message on failure, and an empty string when the feature
     * is off. Checks run in order: name format, duplicate, global cap, then the per-player cap,
     * which selmetix.shengdian.admin waives.
     */
    public String create(Player creator, String name) {
        if (!on()) return "";
        name = name.trim();
        // After trimming, exactly 3 to 16 ASCII letters, digits or underscores; "ab" or "my-bot"
        // is rejected.
        if (!name.matches("[A-Za-z0-9_]{3,16}")) return "假人名需 3-16 位字母数字下划线";
        if (bots.containsKey(name.toLowerCase(Locale.ROOT))) return "该假人已存在";
        int maxPerPlayer = plugin.getConfig().getInt("modules.shengdian.max-bots-per-player", 3);
        int maxGlobal = plugin.getConfig().getInt("modules.shengdian.max-bots-global", 20);
        // Applies to admins too; with the default 20, the 21st bot is refused.
        if (bots.size() >= maxGlobal) return "已达全服假人上限 " + maxGlobal;
        // Bots with a null owner never count toward anyone's limit.
        long owned = bots.values().stream().filter(b -> creator.getUniqueId().equals(b.owner)).count();
        if (!creator.hasPermission("selmetix.shengdian.admin") && owned >= maxPerPlayer) {
            return "你最多可创建 " + maxPerPlayer + " 个假人";
        }
        Bot bot = new Bot(name);
        bot.owner = creator.getUniqueId();
        Location l = creator.getLocation();
        bot.world = l.getWorld().getName();
        bot.x = l.getX(); bot.y = l.getY(); bot.z = l.getZ();
        bot.yaw = l.getYaw(); bot.pitch = l.getPitch();
        bots.put(name.toLowerCase(Locale.ROOT), bot);
        // A new bot's action is NONE, so spawn loads the chunk and adds tickets but schedules no
        // task.
        spawn(bot);
        save();
        return null;
    }

    public String remove(Player actor, String name) {
        Bot bot = get(name);
        if (bot == null) return "假人不存在";
        if (!canManage(actor, bot)) return "无权操作该假人";
        // Despawning before removal lets clearTickets hand shared chunks to the remaining bots;
        // ticketHeir skips the bot itself.
        despawn(bot);
        bots.remove(bot.name.toLowerCase(Locale.ROOT));
        save();
        return null;
    }

    public String setAction(Player actor, String name, Action a, int interval) {
        Bot bot = get(name);
        if (bot == null) return "假人不存在";
        if (!canManage(actor, bot)) return "无权操作该假人";
        bot.action = a;
        // Clamped to 1..200 ticks, e.g. 0 becomes 1 and 500 becomes 200.
        bot.intervalTicks = Math.max(1, Math.min(200, interval));
        // Cancels the running task and reschedules it with the new period; NONE leaves no task.
        restartAction(bot);
        save();
        return null;
    }

    public String tpHere(Player actor, String name) {
        Bot bot = get(name);
        if (bot == null) return "假人不存在";
        if (!canManage(actor, bot)) return "无权操作该假人";
        // Despawning first releases the tickets around the old position, or hands them to a nearby
        // bot, before spawn takes tickets around the new one.
        despawn(bot);
        Location l = actor.getLocation();
        bot.world = l.getWorld().getName();
        bot.x = l.getX(); bot.y = l.getY(); bot.z = l.getZ();
        bot.yaw = l.getYaw(); bot.pitch = l.getPitch();
        spawn(bot);
        save();
        return null;
    }

    /**
     * With the feature off, every stand is removed but the bots stay registered; otherwise missing
     * or dead stands are respawned, and live ones get fresh tickets and a restarted task.
     */
    public void restart() {
        if (!on()) { despawnAll(); return; }
        for (Bot bot : bots.values()) {
            if (bot.stand == null || bot.stand.isDead()) {
                spawn(bot);
            } else {
                applyTickets(bot);
                restartAction(bot);
            }
        }
    }

    /**
     * Saves before despawning because despawn nulls the stands, and syncLoc needs a live stand to
     * capture its position.
     */
    public void shutdown() { save(); despawnAll(); }

    /**
     * Either admin permission manages any bot; otherwise only the recorded owner can, so ownerless
     * bots are admin-only.
     */
    private boolean canManage(Player p, Bot bot) {
        return p.hasPermission("selmetix.shengdian.admin")
                || p.hasPermission("selmetix.admin")
                || (bot.owner != null && bot.owner.equals(p.getUniqueId()));
    }

    private void spawnAll() { for (Bot b : bots.values()) spawn(b); }
    private void despawnAll() { for (Bot b : new ArrayList<>(bots.values())) despawn(b); }

    /**
     * A bot whose world is not loaded is silently left without a stand.
     */
    private void spawn(Bot bot) {
        World world = Bukkit.getWorld(bot.world);
        if (world == null) return;
        Location loc = new Location(world, bot.x, bot.y, bot.z, bot.yaw, bot.pitch);
        // Loads the chunk, generating it if needed, so the stand can be placed there.
        world.getChunkAt(loc).load(true);
        // Respawning removes the previous live stand so the bot does not end up with two.
        if (bot.stand != null && !bot.stand.isDead()) bot.stand.remove();
        // The configurator runs before the entity is added to the world, so the stand appears
        // already named, invulnerable and without gravity.
        ArmorStand stand = world.spawn(loc, ArmorStand.class, as -> {
            as.setCustomName("§b[假人] §f" + bot.name);
            as.setCustomNameVisible(true);
            as.setGravity(false);
            as.setVisible(true);
            as.setBasePlate(false);
            as.setArms(true);
            as.setSmall(false);
            as.setInvulnerable(true);
            as.setCollidable(false);
            as.setSilent(true);
            as.setRemoveWhenFarAway(false);
            as.setPersistent(true);
            // Catching Throwable lets the stand spawn on servers where setCanTick is not
            // available.
            try { as.setCanTick(false); } catch (Throwable ignored) {}
            as.getEquipment().setHelmet(new ItemStack(Material.PLAYER_HEAD));
        });
        bot.stand = stand;
        applyTickets(bot);
        restartAction(bot);
    }

    /**
     * Stops the task, releases the tickets, then removes the stand; the Bot itself stays in the
     * map.
     */
    private void despawn(Bot bot) {
        stopAction(bot);
        clearTickets(bot);
        if (bot.stand != null) {
            bot.stand.remove();
            bot.stand = null;
        }
    }

    /**
     * Does nothing without a live stand, so offline bots keep their stored coordinates.
     */
    private void syncLoc(Bot bot) {
        if (bot.stand == null || bot.stand.isDead()) return;
        Location l = bot.stand.getLocation();
        bot.world = l.getWorld().getName();
        bot.x = l.getX(); bot.y = l.getY(); bot.z = l.getZ();
        bot.yaw = l.getYaw(); bot.pitch = l.getPitch();
    }

    /**
     * Covers a (2r+1)×(2r+1) square of chunks around the bot's chunk; with radius 2 at x=100,
     * z=-20 the centre is chunk (6,-2), covering x 4..8 and z -4..0, which is 25 chunks.
     */
    private void applyTickets(Bot bot) {
        // Releasing the previous tickets first means a moved bot leaves none behind at its old
        // position.
        clearTickets(bot);
        World world = Bukkit.getWorld(bot.world);
        if (world == null) return;
        int radius = ticketRadius();
        // Floor plus an arithmetic shift rounds negative coordinates down too: x=-1 gives chunk
        // -1, not 0.
        int cx = (int) Math.floor(bot.x) >> 4;
        int cz = (int) Math.floor(bot.z) >> 4;
        // Plugin chunk tickets keep the chunks loaded; if the call fails, the chunk is loaded once instead.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int x = cx + dx, z = cz + dz;
                try {
                    boolean ok = world.addPluginChunkTicket(x, z, plugin);
                    // Only tickets the server reports as newly added are recorded; when this
                    // plugin already holds a ticket on that chunk, e.g. through another bot, the
                    // call returns false and this bot does not record it.
                    if (ok) bot.tickets.add(new int[]{x, z});
                } catch (Throwable t) {
                    world.getChunkAt(x, z).load(true);
                }
            }
        }
    }

    /**
     * When the world is not loaded, the recorded tickets are forgotten without any removal calls.
     */
    private void clearTickets(Bot bot) {
        World world = Bukkit.getWorld(bot.world);
        if (world != null) {
            int radius = ticketRadius();
            for (Object o : bot.tickets) {
                if (o instanceof int[] arr && arr.length >= 2) {
                    // A chunk still covered by another spawned bot keeps its shared ticket, now held by that bot.
                    Bot heir = ticketHeir(bot, arr[0], arr[1], radius);
                    // The heir now holds the ticket, so it is released only when that heir's own
                    // tickets are cleared.
                    if (heir != null) { heir.tickets.add(arr); continue; }
                    try { world.removePluginChunkTicket(arr[0], arr[1], plugin); } catch (Throwable ignored) {}
                }
            }
        }
        bot.tickets.clear();
    }

    /**
     * Reads bot-chunk-radius (default 2) clamped to 1..8, e.g. 0 becomes 1 and 12 becomes 8.
     */
    private int ticketRadius() {
        return Math.max(1, Math.min(8, plugin.getConfig().getInt("modules.shengdian.bot-chunk-radius", 2)));
    }

    /**
     * Returns the first other bot with a stand in the same world whose square of the same radius
     * contains chunk (x, z), or null.
     */
    private Bot ticketHeir(Bot bot, int x, int z, int radius) {
        for (Bot o : bots.values()) {
            if (o == bot || o.stand == null || bot.world == null || !bot.world.equals(o.world)) continue;
            int cx = (int) Math.floor(o.x) >> 4;
            int cz = (int) Math.floor(o.z) >> 4;
            if (Math.abs(x - cx) <= radius && Math.abs(z - cz) <= radius) return o;
        }
        return null;
    }

    private void stopAction(Bot bot) {
        if (bot.taskId >= 0) {
            Bukkit.getScheduler().cancelTask(bot.taskId);
            bot.taskId = -1;
        }
    }

    /**
     * Always cancels the old task; a new one is scheduled only for a non-NONE action with a stand
     * present, first running after 10 ticks and then every intervalTicks.
     */
    private void restartAction(Bot bot) {
        stopAction(bot);
        if (bot.action == Action.NONE || bot.stand == null) return;
        bot.taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> tick(bot), 10L, bot.intervalTicks);
    }

    /**
     * Cancels its own task when the feature turns off or the stand is gone, so no scheduled work
     * remains for it.
     */
    private void tick(Bot bot) {
        if (!on() || bot.stand == null || bot.stand.isDead()) {
            stopAction(bot);
            return;
        }
        Location eye = bot.stand.getEyeLocation();
        // Aiming uses the bot's stored yaw and pitch, which lookAt keeps in step with the stand.
        eye.setYaw(bot.yaw);
        eye.setPitch(bot.pitch);
        // bot-attack-range (default 4.0) is both the half-size of the entity search box and the
        // length of the block ray.
        double range = plugin.getConfig().getDouble("modules.shengdian.bot-attack-range", 4.0);
        if (bot.action == Action.ATTACK) {
            LivingEntity target = null;
            // Starting just above range, only entities within range+0.01 of the eye can win, so
            // entities in the corners of the search cube beyond that distance are skipped.
            double best = range + 0.01;
            for (Entity e : bot.stand.getNearbyEntities(range, range, range)) {
                if (!(e instanceof LivingEntity le)) continue;
                // Players, all armor stands (other bots included) and dead or invalid entities are
                // never targeted.
                if (e instanceof ArmorStand || e instanceof Player || le.isDead() || !le.isValid()) continue;
                double d = le.getLocation().distance(eye);
                if (d < best) {
                    best = d;
                    target = le;
                }
            }
            if (target != null) {
                lookAt(bot, target.getEyeLocation());
                // Deals 2.0 damage with the stand as the damaging entity.
                target.damage(2.0, bot.stand);
            }
        } else if (bot.action == Action.USE) {
            // Casts from the eye along the stored facing for up to range blocks; the first block
            // hit is used.
            Vector dir = eye.getDirection().normalize();
            RayTraceResult hit = bot.stand.getWorld().rayTraceBlocks(eye, dir, range);
            if (hit != null && hit.getHitBlock() != null) {
                Block b = hit.getHitBlock();
                lookAt(bot, b.getLocation().add(0.5, 0.5, 0.5));
                // When the hit face is missing, UP is passed instead.
                interactBlock(b, hit.getHitBlockFace() == null ? BlockFace.UP : hit.getHitBlockFace());
            }
        }
    }

    /**
     * Turns the stand by teleporting it to its own position with the new direction, then stores
     * the angles so later ticks and save use them.
     */
    private void lookAt(Bot bot, Location target) {
        Location from = bot.stand.getEyeLocation();
        Vector v = target.toVector().subtract(from.toVector());
        Location loc = bot.stand.getLocation();
        loc.setDirection(v);
        bot.yaw = loc.getYaw();
        bot.pitch = loc.getPitch();
        bot.stand.teleport(loc);
    }

    // Stand-in "use": toggle doors/switches/powerable blocks (no generic inventory open on a fake actor)
    private void interactBlock(Block block, BlockFace face) {
        // Tries Openable, then Switch, then Powerable, and toggles only the first match; other
        // blocks stay unchanged and any exception is swallowed.
        try {
            if (block.getBlockData() instanceof Openable openable) {
                openable.setOpen(!openable.isOpen());
                // Applying physics lets neighbours react, e.g. a toggled lever updates adjacent
                // redstone.
                block.setBlockData(openable, true);
                return;
            }
            if (block.getBlockData() instanceof Switch sw) {
                sw.setPowered(!sw.isPowered());
                block.setBlockData(sw, true);
                return;
            }
            if (block.getBlockData() instanceof Powerable powerable) {
                powerable.setPowered(!powerable.isPowered());
                block.setBlockData(powerable, true);
                return;
            }
        } catch (Throwable ignored) {}
    }

    public void list(Player p) {
        if (bots.isEmpty()) {
            MessageUtil.send(p, "&7暂无假人。用法: &e/bot create <名字>");
            return;
        }
        MessageUtil.send(p, "&6===== 假人列表 (" + bots.size() + ") =====");
        for (Bot b : bots.values()) {
            String act = b.action == Action.NONE ? "空闲" : b.action.name().toLowerCase(Locale.ROOT) + "/" + b.intervalTicks + "t";
            String online = b.stand != null && !b.stand.isDead() ? "&a在线" : "&c离线";
            // Coordinates are cast to int, which truncates toward zero, so -3.7 shows as -3.
            MessageUtil.send(p, "&e" + b.name + " &7@ " + b.world + " " + (int) b.x + "," + (int) b.y + "," + (int) b.z
                    + " &8| " + online + " &8| &f" + act);
        }
    }
}
