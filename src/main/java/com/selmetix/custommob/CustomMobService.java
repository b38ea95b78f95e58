/*
 * Loads mob definitions from two YAML files into separate maps: survival elites from
 * custommobs.yml and RPG bosses and minions from rpgmobs.yml. It spawns living entities with those
 * stats and tags each one with metadata so later passes can recognize it. Two repeating sync tasks
 * drive behaviour: a one-second pass that retargets, wanders and casts skills for every tagged
 * mob, and a five-second check that, at most once per near-spawn-seconds, rolls survival spawns
 * near online players up to max-alive. Each category is gated by its own module flag, both at
 * spawn time and for each mob on every tick.
 */
package com.selmetix.custommob;

import com.selmetix.SelmeTix;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.SmallFireball;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * 自定义生存精英怪 + RPG Boss / 小怪（可独立模块开关）。
 * 每秒 tick 执行技能；每 5 秒检查一次，按 near-spawn-seconds 间隔在玩家附近按概率生成。
 */
public final class CustomMobService {
    /**
     * Only the presence of this key decides isCustom, and its value is the definition id that
     * defId reads back for lookups.
     */
    public static final String META_ID = "selmetix_custommob";
    public static final String META_DEF = "selmetix_custommob_def";

    private final SelmeTix plugin;
    /**
     * Survival definitions, keyed by each definition's own id; get lower-cases the query, so a
     * lookup only matches ids stored in lower case.
     */
    private final Map<String, CustomMobDef> defs = new ConcurrentHashMap<>();
    private final Map<String, CustomMobDef> rpgDefs = new ConcurrentHashMap<>();
    /**
     * Per entity UUID, a map from skill type to the last cast time in milliseconds; entries are
     * created on the first cast and are only cleared by shutdown.
     */
    private final Map<UUID, Map<String, Long>> skillCooldown = new ConcurrentHashMap<>();
    /**
     * Last random-wander nudge time in milliseconds per entity, used to space nudges 2.5 seconds
     * apart.
     */
    private final Map<UUID, Long> lastWander = new ConcurrentHashMap<>();
    private int taskId = -1;
    private int spawnTaskId = -1;
    /**
     * These defaults are replaced by reload, which clamps them to 15..600 seconds and 1..80 mobs.
     */
    private int nearSpawnSeconds = 60;
    private int maxAlive = 20;

    public CustomMobService(SelmeTix plugin) {
        this.plugin = plugin;
        // Definitions load before the tasks are scheduled, so the first tick already sees them.
        reload();
        startTicker();
    }

    public boolean enabled() {
        return plugin.moduleActive("custommobs");
    }

    public boolean rpgEnabled() {
        return plugin.moduleActive("rpgmobs");
    }

    public void reload() {
        // Both maps are emptied first, so an id removed from a file disappears, and mobs already
        // in the world with that id are skipped by later ticks.
        defs.clear();
        rpgDefs.clear();
        loadInto(defs, "custommobs.yml", true);
        loadInto(rpgDefs, "rpgmobs.yml", false);
        // Out-of-range config values are clamped rather than rejected: 5 becomes 15 and 1000
        // becomes 600.
        nearSpawnSeconds = Math.max(15, Math.min(600, plugin.getConfig().getInt("modules.custommobs.near-spawn-seconds", 60)));
        maxAlive = Math.max(1, Math.min(80, plugin.getConfig().getInt("modules.custommobs.max-alive", 20)));
        plugin.getLogger().info("生存精英怪 " + defs.size() + " · RPG怪 " + rpgDefs.size());
    }

    /** 运行期调整刷怪间隔与上限（写入内存 config） */
    public void applyNearSpawnSettings(int seconds, int max) {
        // The values are clamped the same way as in reload and written back, so a later reload
        // reads the same numbers.
        nearSpawnSeconds = Math.max(15, Math.min(600, seconds));
        maxAlive = Math.max(1, Math.min(80, max));
        plugin.getConfig().set("modules.custommobs.near-spawn-seconds", nearSpawnSeconds);
        plugin.getConfig().set("modules.custommobs.max-alive", maxAlive);
    }

    /**
     * saveDefault only controls whether the bundled file is copied to disk; rpgmobs.yml is never
     * copied, so when it is missing it is read straight from the jar resource.
     */
    private void loadInto(Map<String, CustomMobDef> target, String fileName, boolean saveDefault) {
        File file = new File(plugin.getDataFolder(), fileName);
        // A failed copy is ignored; file.exists is checked again on the next line, so the code
        // still falls back to an empty configuration.
        if (!file.exists() && saveDefault) {
            try {
                plugin.saveResource(fileName, false);
            } catch (Exception ignored) {
            }
        }
        YamlConfiguration yaml = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        // A file with no top-level keys, whether missing or emptied, is replaced by the bundled
        // resource, so the result is the default mobs rather than none.
        if (yaml.getKeys(false).isEmpty()) {
            try (InputStream in = plugin.getResource(fileName)) {
                if (in != null) {
                    yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {
            }
        }
        // Map.of has no fixed iteration order, so if one id appears under two of these sections,
        // which definition ends up in target is not predictable.
        Map<String, CustomMobDef.Category> sectionCats = Map.of(
                "mobs", CustomMobDef.Category.ELITE,
                "elites", CustomMobDef.Category.ELITE,
                "minions", CustomMobDef.Category.MINION,
                "bosses", CustomMobDef.Category.BOSS);
        for (var e : sectionCats.entrySet()) {
            ConfigurationSection root = yaml.getConfigurationSection(e.getKey());
            if (root == null) {
                continue;
            }
            for (String key : root.getKeys(false)) {
                CustomMobDef def = CustomMobDef.fromSection(key, root.getConfigurationSection(key), e.getValue());
                if (def != null) {
                    target.put(def.id, def);
                }
            }
        }
        // Any other top-level key is treated as a flat mob definition using the two-argument
        // fromSection; s is null for scalar keys and is passed on as is, and null results are
        // skipped.
        for (String key : yaml.getKeys(false)) {
            if (sectionCats.containsKey(key)) {
                continue;
            }
            ConfigurationSection s = yaml.getConfigurationSection(key);
            CustomMobDef def = CustomMobDef.fromSection(key, s);
            if (def != null) {
                target.put(def.id, def);
            }
        }
    }

    /**
     * Returns a live view of the concurrent map, so callers see the contents after a later reload
     * rather than a snapshot.
     */
    public Collection<CustomMobDef> all() {
        return defs.values();
    }

    public Collection<CustomMobDef> allRpg() {
        return rpgDefs.values();
    }

    public CustomMobDef get(String id) {
        if (id == null) {
            return null;
        }
        String k = id.toLowerCase(Locale.ROOT);
        CustomMobDef d = defs.get(k);
        // When both files define the same id, the survival definition wins.
        return d != null ? d : rpgDefs.get(k);
    }

    public CustomMobDef getSurvival(String id) {
        if (id == null) {
            return null;
        }
        return defs.get(id.toLowerCase(Locale.ROOT));
    }

    public CustomMobDef getRpg(String id) {
        if (id == null) {
            return null;
        }
        return rpgDefs.get(id.toLowerCase(Locale.ROOT));
    }

    public LivingEntity spawn(Location loc, String id) {
        if (!enabled()) {
            return null;
        }
        return spawnWith(loc, getSurvival(id));
    }

    public LivingEntity spawnRpg(Location loc, String id) {
        if (!rpgEnabled()) {
            return null;
        }
        return spawnWith(loc, getRpg(id));
    }

    private LivingEntity spawnWith(Location loc, CustomMobDef def) {
        if (def == null || loc == null || loc.getWorld() == null) {
            return null;
        }
        Entity spawned = loc.getWorld().spawnEntity(loc, def.type);
        // Entity types that are not living are removed at once, so no untagged entity is left in
        // the world.
        if (!(spawned instanceof LivingEntity living)) {
            spawned.remove();
            return null;
        }
        living.setCustomName(color(def.displayName));
        living.setCustomNameVisible(true);
        // Custom mobs never despawn by distance; they leave the world only by death or removal,
        // which keeps the max-alive count stable.
        living.setRemoveWhenFarAway(false);
        living.setGlowing(def.glowing);
        try {
            // Each attribute is looked up under two enum names to cover both older and newer API
            // naming; any failure just leaves the vanilla value in place.
            Attribute maxH = attr("GENERIC_MAX_HEALTH", "MAX_HEALTH");
            if (maxH != null && living.getAttribute(maxH) != null) {
                living.getAttribute(maxH).setBaseValue(def.health);
                // Current health is set after the base value so the mob starts full, and the min
                // keeps it within the effective maximum, because setHealth rejects values above
                // it.
                living.setHealth(Math.min(def.health, living.getAttribute(maxH).getValue()));
            }
        } catch (Throwable ignored) {
        }
        try {
            Attribute dmg = attr("GENERIC_ATTACK_DAMAGE", "ATTACK_DAMAGE");
            if (dmg != null && living.getAttribute(dmg) != null) {
                living.getAttribute(dmg).setBaseValue(def.damage);
            }
        } catch (Throwable ignored) {
        }
        try {
            Attribute spd = attr("GENERIC_MOVEMENT_SPEED", "MOVEMENT_SPEED");
            if (spd != null && living.getAttribute(spd) != null) {
                living.getAttribute(spd).setBaseValue(def.speed);
            }
        } catch (Throwable ignored) {
        }
        // Bukkit metadata lives only in memory, so after a restart these entities are no longer
        // recognized by isCustom.
        living.setMetadata(META_ID, new FixedMetadataValue(plugin, def.id));
        living.setMetadata(META_DEF, new FixedMetadataValue(plugin, def.id));
        return living;
    }

    public boolean isCustom(Entity e) {
        return e != null && e.hasMetadata(META_ID);
    }

    public String defId(Entity e) {
        if (!isCustom(e)) {
            return null;
        }
        // get(0) is reached only after isCustom confirmed the key, so the list is not empty.
        return e.getMetadata(META_ID).get(0).asString();
    }

    private void startTicker() {
        if (taskId == -1) {
            // 20 ticks make one second; the -1 checks stop a second call from scheduling duplicate
            // tasks.
            taskId = plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, this::tickSkills, 20L, 20L);
        }
        if (spawnTaskId == -1) {
            // Runs every 100 ticks (five seconds), with the first run after the same delay.
            spawnTaskId = plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, this::tickNearSpawn, 100L, 100L);
        }
    }

    public void shutdown() {
        if (taskId != -1) {
            plugin.getServer().getScheduler().cancelTask(taskId);
            taskId = -1;
        }
        if (spawnTaskId != -1) {
            plugin.getServer().getScheduler().cancelTask(spawnTaskId);
            spawnTaskId = -1;
        }
        skillCooldown.clear();
        lastWander.clear();
    }

    private void tickSkills() {
        if (!enabled() && !rpgEnabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        for (World world : plugin.getServer().getWorlds()) {
            for (LivingEntity ent : world.getLivingEntities()) {
                if (!isCustom(ent) || ent.isDead()) {
                    continue;
                }
                // get prefers the survival map, but isRpg below tests the RPG map by id, so an id
                // present in both files is gated by the RPG flag while using survival stats.
                CustomMobDef def = get(defId(ent));
                if (def == null) {
                    continue;
                }
                boolean isRpg = rpgDefs.containsKey(def.id);
                // && binds tighter than ||, so this reads (RPG mob and RPG module off) or
                // (survival mob and survival module off).
                if (isRpg && !rpgEnabled() || !isRpg && !enabled()) {
                    continue;
                }

                // Every second the nearest player within 16 blocks overrides whatever target
                // vanilla AI chose.
                Player target = nearestPlayer(ent, 16.0);
                if (target != null && ent instanceof Mob mob) {
                    mob.setTarget(target);
                }

                // Wandering happens only with no player in range, at most every 2.5 seconds; with
                // one-second ticks, a nudge at 0 ms skips the ticks at 1000 and 2000 and fires
                // again at 3000.
                if (def.wander && target == null) {
                    Long last = lastWander.get(ent.getUniqueId());
                    if (last == null || now - last > 2500L) {
                        lastWander.put(ent.getUniqueId(), now);
                        double ang = ThreadLocalRandom.current().nextDouble() * Math.PI * 2;
                        // Horizontal speed 0.35 in a random direction plus a small 0.12 upward
                        // hop.
                        Vector v = new Vector(Math.cos(ang) * 0.35, 0.12, Math.sin(ang) * 0.35);
                        ent.setVelocity(v);
                    }
                }

                if (!def.skills.isEmpty() && target != null) {
                    for (CustomMobDef.Skill skill : def.skills) {
                        // Every skill is tried each second; each one applies its own cooldown and
                        // chance inside tryCast.
                        tryCast(ent, target, skill);
                    }
                }
            }
        }
    }

    /**
     * Starts at 0, so the first check after startup passes the interval test at once.
     */
    private long lastNearSpawnPass = 0L;

    /** 每 5 秒检查一次：按 near-spawn-seconds 间隔在在线玩家附近按概率刷怪（上限见 max-alive） */
    private void tickNearSpawn() {
        if (!enabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Because this runs every five seconds, the real interval rounds up to a multiple of five:
        // with 17 seconds configured, spawns happen at the 20-second check.
        if (now - lastNearSpawnPass < nearSpawnSeconds * 1000L) {
            return;
        }
        lastNearSpawnPass = now;

        List<CustomMobDef> candidates = new ArrayList<>();
        // Only survival definitions flagged for near spawning with a positive chance qualify; RPG
        // mobs never spawn here.
        for (CustomMobDef def : defs.values()) {
            if (def.nearSpawn && def.spawnChance > 0) {
                candidates.add(def);
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        // Counted once per pass and then incremented locally, so players later in the loop see
        // spawns made earlier in the same pass.
        int alive = countAliveSurvival();
        if (alive >= maxAlive) {
            return;
        }
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (alive >= maxAlive) {
                break;
            }
            if (p == null || !p.isValid() || p.isDead() || p.getGameMode() == GameMode.CREATIVE
                    || p.getGameMode() == GameMode.SPECTATOR) {
                continue;
            }
            // Each eligible player gets one random definition and one roll; with spawnChance 0.25,
            // a spawn happens when the draw is at most 0.25, and a chance of 1 or more always
            // passes.
            CustomMobDef pick = candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
            if (ThreadLocalRandom.current().nextDouble() > pick.spawnChance) {
                continue;
            }
            Location spot = findSpawnNear(p.getLocation(), pick.spawnRadius);
            if (spot == null) {
                continue;
            }
            if (spawnWith(spot, pick) != null) {
                alive++;
            }
        }
    }

    /**
     * Counts only tagged, living entities whose id is still a survival key, so RPG mobs and mobs
     * from removed definitions do not use up max-alive.
     */
    private int countAliveSurvival() {
        int n = 0;
        for (World world : plugin.getServer().getWorlds()) {
            for (LivingEntity ent : world.getLivingEntities()) {
                if (!isCustom(ent) || ent.isDead()) {
                    continue;
                }
                String id = defId(ent);
                if (id != null && defs.containsKey(id)) {
                    n++;
                }
            }
        }
        return n;
    }

    private Location findSpawnNear(Location center, int radius) {
        if (center.getWorld() == null) {
            return null;
        }
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // Up to 12 random tries are made; null means none found standing room.
        for (int i = 0; i < 12; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            // The distance starts at 6 blocks and spans at least 4 more: radius 20 gives 6 to 20,
            // and radius 5 gives 6 to 10.
            double dist = 6 + r.nextDouble() * Math.max(4, radius - 6);
            int x = center.getBlockX() + (int) Math.round(Math.cos(ang) * dist);
            int z = center.getBlockZ() + (int) Math.round(Math.sin(ang) * dist);
            int y = center.getBlockY();
            Block ground = null;
            // Scans from 4 above to 6 below the player, top down, for the first solid block with
            // two blocks of plain AIR above it; the mob stands in the lower air block.
            for (int dy = 4; dy >= -6; dy--) {
                Block b = center.getWorld().getBlockAt(x, y + dy, z);
                Block above = b.getRelative(BlockFace.UP);
                Block above2 = above.getRelative(BlockFace.UP);
                if (b.getType().isSolid() && above.getType() == Material.AIR && above2.getType() == Material.AIR) {
                    ground = above;
                    break;
                }
            }
            if (ground == null) {
                continue;
            }
            Location loc = ground.getLocation().add(0.5, 0, 0.5);
            // Rounding and height can bring a spot closer than intended, so spots within 5 blocks
            // (25 squared) of the player are rejected.
            if (loc.distanceSquared(center) < 25) {
                continue;
            }
            return loc;
        }
        return null;
    }

    /**
     * Cooldowns are in ticks at 50 ms each; the time is stamped only after the chance roll
     * succeeds, so a failed roll retries next second. Skills with the same type on one mob share a
     * cooldown, and unknown types still stamp one before doing nothing.
     */
    private void tryCast(LivingEntity self, Player target, CustomMobDef.Skill skill) {
        long now = System.currentTimeMillis();
        Map<String, Long> map = skillCooldown.computeIfAbsent(self.getUniqueId(), k -> new ConcurrentHashMap<>());
        Long last = map.get(skill.type);
        if (last != null && now - last < skill.cooldownTicks * 50L) {
            return;
        }
        if (ThreadLocalRandom.current().nextDouble() > skill.chance) {
            return;
        }
        map.put(skill.type, now);

        switch (skill.type) {
            case "LEAP", "冲撞" -> {
                // The 1.2 multiplier is applied to the full 3D direction before Y is overwritten,
                // so horizontal speed drops when the target is above or below.
                Vector v = target.getLocation().toVector().subtract(self.getLocation().toVector()).normalize().multiply(1.2);
                v.setY(0.45);
                self.setVelocity(v);
            }
            case "FIREBALL", "火球" -> {
                Location eye = self.getEyeLocation();
                Vector dir = target.getEyeLocation().toVector().subtract(eye.toVector()).normalize();
                // eye.add moves the spawn point one block along the aim, away from the shooter's
                // head.
                SmallFireball ball = self.getWorld().spawn(eye.add(dir), SmallFireball.class);
                ball.setDirection(dir);
                ball.setShooter(self);
            }
            case "HEAL", "回血" -> {
                // The heal amount comes from the skill argument (8 if unparsable) and is capped at
                // the current max-health value.
                double amount = parseArg(skill.arg, 8.0);
                Attribute maxH = attr("GENERIC_MAX_HEALTH", "MAX_HEALTH");
                double max = maxH != null && self.getAttribute(maxH) != null
                        ? self.getAttribute(maxH).getValue() : self.getHealth();
                self.setHealth(Math.min(max, self.getHealth() + amount));
            }
            case "SLOW", "缓慢" -> {
                PotionEffectType type = potion("SLOW", "SLOWNESS");
                if (type != null) {
                    // 60 ticks is three seconds; amplifier 1 is level II.
                    target.addPotionEffect(new PotionEffect(type, 60, 1));
                }
            }
            case "POISON", "中毒" -> {
                PotionEffectType type = potion("POISON");
                if (type != null) {
                    target.addPotionEffect(new PotionEffect(type, 60, 0));
                }
            }
            case "SUMMON", "召唤" -> {
                // A blank argument summons "minion"; the RPG table is checked first, and
                // spawn/spawnRpg re-check their own module flag.
                String child = skill.arg.isBlank() ? "minion" : skill.arg.toLowerCase(Locale.ROOT);
                if (getRpg(child) != null && rpgEnabled()) {
                    spawnRpg(self.getLocation(), child);
                } else if (getSurvival(child) != null && enabled()) {
                    spawn(self.getLocation(), child);
                }
            }
            case "MESSAGE", "喊话" -> {
                String msg = skill.arg.isBlank() ? "&cBoss 正在进攻！" : skill.arg;
                target.sendMessage(color(msg));
            }
            case "LIGHTNING", "闪电" -> target.getWorld().strikeLightning(target.getLocation());
            case "BLIND", "失明" -> {
                PotionEffectType type = potion("BLINDNESS");
                if (type != null) {
                    target.addPotionEffect(new PotionEffect(type, 60, 0));
                }
            }
            case "WEAKNESS", "虚弱" -> {
                PotionEffectType type = potion("WEAKNESS");
                if (type != null) {
                    target.addPotionEffect(new PotionEffect(type, 80, 0));
                }
            }
            case "WITHER", "凋零" -> {
                PotionEffectType type = potion("WITHER");
                if (type != null) {
                    target.addPotionEffect(new PotionEffect(type, 60, 0));
                }
            }
            case "FIRE", "着火" -> {
                // Whole seconds with a floor of 2: "1" gives 40 ticks, "3.7" gives 3 seconds, and
                // unparsable text gives 4 seconds.
                int sec = (int) Math.max(2, parseArg(skill.arg, 4.0));
                target.setFireTicks(sec * 20);
            }
            case "KNOCKBACK", "击退" -> {
                double power = parseArg(skill.arg, 1.4);
                Vector v = target.getLocation().toVector().subtract(self.getLocation().toVector());
                // When the two are nearly on top of each other (under 0.1 blocks), the push goes
                // opposite the target's facing instead.
                if (v.lengthSquared() < 0.01) {
                    v = target.getLocation().getDirection().multiply(-1);
                }
                v = v.normalize().multiply(power);
                v.setY(0.35);
                target.setVelocity(v);
            }
            case "TELEPORT", "瞬移" -> {
                // 1.5 blocks behind where the target faces; Y is reset to the target's feet so
                // pitch does not move the mob up or down, and the mob takes the target's rotation.
                Location behind = target.getLocation().clone().add(target.getLocation().getDirection().multiply(-1.5));
                behind.setY(target.getY());
                self.teleport(behind);
            }
            case "AOE", "范围伤害" -> {
                double dmg = parseArg(skill.arg, 6.0);
                double r = 4.0;
                // Hits every valid player in a 4-block box around the mob, not just the target,
                // with damage credited to the mob.
                for (Entity e : self.getNearbyEntities(r, r, r)) {
                    if (e instanceof Player pl && pl.isValid() && !pl.isDead()) {
                        pl.damage(dmg, self);
                    }
                }
            }
            case "SPEED_SELF", "加速" -> {
                PotionEffectType type = potion("SPEED", "INCREASE_MOVEMENT_SPEED");
                if (type != null) {
                    self.addPotionEffect(new PotionEffect(type, 80, 1));
                }
            }
            case "STRENGTH", "力量" -> {
                PotionEffectType type = potion("INCREASE_DAMAGE", "STRENGTH");
                if (type != null) {
                    self.addPotionEffect(new PotionEffect(type, 80, 0));
                }
            }
            default -> {
            }
        }
    }

    /**
     * Returns the first name the enum knows; valueOf throws for unknown names, and null means none
     * matched.
     */
    private static Attribute attr(String... names) {
        for (String n : names) {
            try {
                return Attribute.valueOf(n);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * For each name the legacy name lookup is tried first, then the minecraft namespaced key in
     * lower case, e.g. "SLOWNESS" becomes minecraft:slowness.
     */
    @SuppressWarnings("deprecation")
    private static PotionEffectType potion(String... names) {
        for (String n : names) {
            try {
                PotionEffectType t = PotionEffectType.getByName(n);
                if (t != null) {
                    return t;
                }
            } catch (Exception ignored) {
            }
            try {
                PotionEffectType byKey = PotionEffectType.getByKey(NamespacedKey.minecraft(n.toLowerCase(Locale.ROOT)));
                if (byKey != null) {
                    return byKey;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * A null or non-numeric argument throws inside parseDouble and yields the default.
     */
    private static double parseArg(String arg, double def) {
        try {
            return Double.parseDouble(arg);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Only players in the same world count, and the comparison is strict: with radius 16 (256
     * squared) a player exactly 16 blocks away is not chosen.
     */
    private static Player nearestPlayer(LivingEntity self, double radius) {
        Player best = null;
        double bestD = radius * radius;
        for (Player p : self.getWorld().getPlayers()) {
            if (!p.isValid() || p.isDead()) {
                continue;
            }
            double d = p.getLocation().distanceSquared(self.getLocation());
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * Translates & color codes; null becomes an empty string.
     */
    private static String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s == null ? "" : s);
    }
}
