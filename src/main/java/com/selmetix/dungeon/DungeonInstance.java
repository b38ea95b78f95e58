/*
 * Holds one running dungeon's state and acts on its world: it builds a walled arena around the
 * origin, spawns and tracks stage mobs, keeps the boss bar and messages up to date for the players
 * set, pays rewards to surviving players, and sends players back to where they came from. The
 * world has to be created (createVoidWorld) and assigned before buildArena or the spawn and count
 * methods can do anything. buildArena also sets checkpoint, which spawnPoint and
 * nearestActivePlayer use as the centre. stageIndex selects the current stage from type.stages.
 * The spawned list and bossId are the shared record that spawning fills and clearMobs empties.
 */
package com.selmetix.dungeon;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * 一份副本的运行期状态（建图/刷怪/面板/奖励）。
 * 与 {@link DungeonManager} 协作：manager 管生命周期与队伍集成，instance 管"副本内部"。
 */
public final class DungeonInstance {
    public final String instanceId;
    public final DungeonType type;
    public final Set<UUID> players = new HashSet<>();            // 当前在副本内
    public final Set<UUID> eliminated = new HashSet<>();         // 本次副本中已淘汰
    /**
     * Where each player stood, and which game mode they had, before entering. restorePlayer reads
     * these and falls back when an entry is absent.
     */
    public final Map<UUID, Location> returnLoc = new HashMap<>();
    public final Map<UUID, GameMode> returnMode = new HashMap<>();
    public final Map<UUID, Integer> livesLeft = new HashMap<>();

    public World world;
    public int stageIndex;
    public int progress;             // 当前阶段计数
    public long startedAt;
    /**
     * Deadline in epoch milliseconds. updateBar shows the whole seconds left and never goes below
     * 0.
     */
    public long endsAt;
    /**
     * While true, DungeonListener stops checking teleports and world changes for this instance's
     * players.
     */
    public boolean ending;
    public BossBar bar;
    public final List<UUID> spawned = new ArrayList<>();  // 本阶段刷出的实体（用于清理/计数）
    /**
     * Set when a boss spawns and cleared by clearMobs.
     */
    public UUID bossId;
    public Location checkpoint;      // 检查点（建图后为地图中心）
    public int taskId = -1;          // 实例主循环 task id
    public int surviveTick;

    public DungeonInstance(String instanceId, DungeonType type) {
        this.instanceId = instanceId;
        this.type = type;
    }

    /**
     * Returns null when stageIndex falls outside type.stages, and updateBar treats that as the
     * settlement screen. For example, with 3 stages, stageIndex 3 gives null.
     */
    public DungeonStage currentStage() {
        if (stageIndex < 0 || stageIndex >= type.stages.size()) return null;
        return type.stages.get(stageIndex);
    }

    /** 出生/检查点位置（出生平台中心）。 */
    public Location spawnPoint() {
        // Returns a clone, so callers can move the result without shifting the stored checkpoint.
        // Before buildArena runs, it falls back to the centre of block (0,0) at y 66, which stands
        // on the platform laid at y 65.
        if (checkpoint != null) return checkpoint.clone();
        if (world == null) return null;
        return new Location(world, 0.5, 66, 0.5);
    }

    // ================= 广播 / 面板 =================

    public void broadcast(String msg) {
        for (UUID id : players) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) MessageUtil.send(p, msg);
        }
    }

    public void title(String title, String sub) {
        for (UUID id : players) {
            Player p = Bukkit.getPlayer(id);
            // Timings are in ticks: 10 fade-in, 40 stay and 10 fade-out, which is 0.5s, 2s and
            // 0.5s at 20 ticks per second.
            if (p != null) p.sendTitle(MessageUtil.color(title), MessageUtil.color(sub), 10, 40, 10);
        }
    }

    public void actionBar(String msg) {
        // Colours the text once outside the loop. The fallback passes the raw msg, not the
        // coloured string.
        String colored = MessageUtil.color(msg);
        for (UUID id : players) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            try {
                p.sendActionBar(colored);
            } catch (Throwable t) {
                // 部分服务端不支持 ActionBar，降级为聊天消息（仅状态提示）
                MessageUtil.send(p, msg);
            }
        }
    }

    /**
     * Refreshes the bar's title and fill, and does nothing while bar is null. Alive counts members
     * who are not eliminated, whether or not they are online.
     */
    public void updateBar() {
        if (bar == null) return;
        DungeonStage st = currentStage();
        // Integer division drops the fraction: 12 999 ms left shows 12s, and a passed deadline
        // shows 0.
        long left = Math.max(0, (endsAt - System.currentTimeMillis()) / 1000);
        int alive = 0;
        for (UUID id : players) if (!eliminated.contains(id)) alive++;
        if (st == null) {
            bar.setTitle(MessageUtil.color("&a通关结算中…"));
            bar.setProgress(1.0);
            return;
        }
        // Non-CLEAR stages fill by kill or second count. For example, progress 7 of amount 20
        // gives 0.35.
        double need = Math.max(1, st.amount);
        double prog = Math.min(1.0, progress / need);
        if (st.kind == DungeonStage.Kind.CLEAR) {
            int aliveMobs = countAliveSpawned();
            // CLEAR fills by the share of spawned mobs already gone. With 10 spawned and 4 still
            // alive, the fill is 1 - 0.4 = 0.6, and an empty spawned list divides by 1.
            prog = 1.0 - Math.min(1.0, (double) aliveMobs / Math.max(1, spawned.size()));
            bar.setTitle(MessageUtil.color("&6" + type.displayName + " &7· &e" + st.title
                    + " &7剩余怪 &c" + aliveMobs + " &8| &f" + left + "s &8| &a" + alive + "人"));
        } else {
            bar.setTitle(MessageUtil.color("&6" + type.displayName + " &7· &e" + st.title
                    + " &7(" + progress + "/" + st.amount + ") &8| &f" + left + "s &8| &a" + alive + "人"));
        }
        // Clamps to at most 1.0 because BossBar.setProgress rejects values outside 0..1. The 0.01
        // floor keeps a sliver showing.
        bar.setProgress(Math.max(0.01, Math.min(1.0, prog)));
    }

    /**
     * Counts ids in spawned whose entity is still in the world and not dead. Removed or unloaded
     * entities count as gone. Every world entity is scanned for each tracked id.
     */
    public int countAliveSpawned() {
        if (world == null) return 0;
        int n = 0;
        for (UUID id : spawned) {
            for (Entity e : world.getEntities()) {
                if (e.getUniqueId().equals(id) && !e.isDead()) { n++; break; }
            }
        }
        return n;
    }

    // ================= 建图 =================

    public void buildArena(SelmeTix plugin) {
        // A null theme becomes ruins, and the theme is lowercased before matching. Any unknown
        // name also lands in the ruins branch.
        String theme = type.theme == null ? "ruins" : type.theme.toLowerCase();
        Material floor, wall, accent;
        switch (theme) {
            case "crypt":
                floor = Material.DEEPSLATE_BRICKS;
                wall = Material.DEEPSLATE_TILES;
                accent = Material.SOUL_SAND;
                break;
            case "fortress":
                floor = Material.NETHER_BRICKS;
                wall = Material.RED_NETHER_BRICKS;
                accent = Material.MAGMA_BLOCK;
                break;
            case "ice":
                floor = Material.PACKED_ICE;
                wall = Material.BLUE_ICE;
                accent = Material.SNOW_BLOCK;
                break;
            case "ruins":
            default:
                floor = Material.STONE_BRICKS;
                wall = Material.MOSSY_STONE_BRICKS;
                accent = Material.COBBLESTONE;
                break;
        }
        // Radius 20 gives a 41 by 41 floor at y 64, running from -20 to 20 on both axes.
        int r = 20;
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                world.getBlockAt(x, 64, z).setType(floor);
                // The outer ring becomes a wall eight blocks tall, from y 65 to y 72.
                boolean edge = Math.abs(x) == r || Math.abs(z) == r;
                if (edge) {
                    for (int y = 65; y <= 72; y++) {
                        world.getBlockAt(x, y, z).setType(wall);
                    }
                } else {
                    // 散落装饰地砖造出"遗迹"感
                    if (((Math.abs(x) + Math.abs(z)) % 7) == 0) {
                        // For example, (3, 4) sums to 7 and becomes accent. (0, 0) also qualifies
                        // because 0 % 7 is 0.
                        world.getBlockAt(x, 64, z).setType(accent);
                    }
                }
            }
        }
        // 出生平台
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                // A 7 by 7 platform one block above the floor. Players at spawnPoint's y 66 stand
                // on it.
                world.getBlockAt(x, 65, z).setType(Material.POLISHED_ANDESITE);
            }
        }
        // 四角灯光装饰
        placeLight(-r + 2, -r + 2, theme);
        placeLight(-r + 2, r - 2, theme);
        placeLight(r - 2, -r + 2, theme);
        placeLight(r - 2, r - 2, theme);
        // 场内四根柱子
        for (int y = 65; y <= 68; y++) {
            world.getBlockAt(12, y, 12).setType(wall);
            world.getBlockAt(-12, y, 12).setType(wall);
            world.getBlockAt(12, y, -12).setType(wall);
            world.getBlockAt(-12, y, -12).setType(wall);
        }
        world.setSpawnLocation(0, 66, 0);
        // From here on, spawnPoint returns this location, centred on block (0,0).
        checkpoint = new Location(world, 0.5, 66, 0.5);

        // 禁自然刷怪，保证数量可控
        try {
            world.setGameRule(GameRule.DO_MOB_SPAWNING, Boolean.FALSE);
            world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, Boolean.FALSE);
            world.setGameRule(GameRule.DO_WEATHER_CYCLE, Boolean.FALSE);
            world.setGameRule(GameRule.KEEP_INVENTORY, type.keepInventory);
            world.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, Boolean.FALSE);
            world.setGameRule(GameRule.MOB_GRIEFING, Boolean.FALSE);
        } catch (Throwable ignored) {
        }
        // Ice gets daytime (6000) and every other theme gets midnight (18000). With the
        // daylight-cycle rule off, the time stays put.
        world.setTime("ice".equals(theme) ? 6000L : 18000L);
        world.setStorm(false);
        world.setThundering(false);
    }

    private void placeLight(int x, int z, String theme) {
        // fortress gets a soul torch, crypt a soul lantern, ice a sea lantern, and anything else a
        // plain torch.
        Material torch = "fortress".equals(theme) ? Material.SOUL_TORCH
                : ("crypt".equals(theme) ? Material.SOUL_LANTERN
                : ("ice".equals(theme) ? Material.SEA_LANTERN : Material.TORCH));
        world.getBlockAt(x, 65, z).setType(Material.STONE);
        try {
            world.getBlockAt(x, 66, z).setType(torch);
        } catch (Throwable t) {
            // If placing the chosen light throws, glowstone goes there instead.
            world.getBlockAt(x, 66, z).setType(Material.GLOWSTONE);
        }
    }

    // ================= 刷怪 =================

    public void spawnStageMobs(SelmeTix plugin) {
        // Clears the previous stage's mobs, and every Monster in the world, before spawning. This
        // way counts and bossId start fresh.
        clearMobs();
        DungeonStage st = currentStage();
        if (st == null || world == null) return;
        // Unknown mob names fall back to ZOMBIE.
        EntityType et = parseType(st.mobType, EntityType.ZOMBIE);
        if (st.kind == DungeonStage.Kind.KILL_BOSS) {
            // A boss stage spawns a single mob 10 blocks along z from the centre, with 80 times
            // the health multiplier.
            spawnOne(et, 0, 10, true, st.bossName, 80 * type.mobHealthMult);
            return;
        }
        // The count is amount clamped to 1..24. SURVIVE instead uses 4 plus party size, capped at
        // 10, so 3 players give 7.
        int count = Math.min(24, Math.max(1, st.amount));
        if (st.kind == DungeonStage.Kind.SURVIVE) count = Math.min(10, 4 + players.size());
        for (int i = 0; i < count; i++) {
            // Mobs are spaced evenly around a circle; a count of 4 gives angles of 0, 90, 180 and
            // 270 degrees. CLEAR cycles radii 8, 9 and 10 by i % 3, while other kinds use 10.
            double ang = (2 * Math.PI * i) / count;
            double dist = (st.kind == DungeonStage.Kind.CLEAR) ? (8 + (i % 3)) : 10;
            double x = Math.cos(ang) * dist;
            double z = Math.sin(ang) * dist;
            spawnOne(et, x, z, false, null, 20 * type.mobHealthMult);
        }
    }

    /**
     * Adds mobs for SURVIVE stages only, without clearing existing ones. Each call spawns 2 plus
     * party size, capped at 6, at random angles on a radius-12 circle with 16 times the multiplier
     * as health.
     */
    public void spawnSurviveWave() {
        DungeonStage st = currentStage();
        if (st == null || world == null) return;
        if (st.kind != DungeonStage.Kind.SURVIVE) return;
        EntityType et = parseType(st.mobType, EntityType.ZOMBIE);
        int count = Math.min(6, 2 + players.size());
        for (int i = 0; i < count; i++) {
            double ang = Math.random() * Math.PI * 2;
            spawnOne(et, Math.cos(ang) * 12, Math.sin(ang) * 12, false, null, 16 * type.mobHealthMult);
        }
    }

    /**
     * Spawns at block-centre coordinates on y 66. If the spawned entity is not a LivingEntity, it
     * is neither tracked nor counted.
     */
    private void spawnOne(EntityType et, double x, double z, boolean boss, String name, double hp) {
        Location loc = new Location(world, x + 0.5, 66, z + 0.5);
        if (world.spawnEntity(loc, et) instanceof LivingEntity le) {
            // Keeps mobs from despawning when players are far away, so the tracked counts stay
            // stable.
            le.setRemoveWhenFarAway(false);
            // Health has a floor of 10; 20 times a multiplier of 0.25 gives 5, which is raised to
            // 10.
            bumpHealth(le, Math.max(10, hp));
            if (boss) {
                le.setCustomName(MessageUtil.color(name == null || name.isBlank() ? "&cBoss" : name));
                le.setCustomNameVisible(true);
                // Bosses get a second pass with a floor of 60. hp 40 ends at 60, while hp 80 stays
                // at 80.
                bumpHealth(le, Math.max(60, hp));
                try {
                    EntityEquipment eq = le.getEquipment();
                    if (eq != null) {
                        eq.setHelmet(new ItemStack(Material.NETHERITE_HELMET));
                        eq.setChestplate(new ItemStack(Material.DIAMOND_CHESTPLATE));
                        eq.setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
                        eq.setHelmetDropChance(0f);
                        eq.setChestplateDropChance(0f);
                        eq.setItemInMainHandDropChance(0f);
                    }
                } catch (Throwable ignored) {
                }
                try {
                    le.addPotionEffect(new PotionEffect(
                            PotionEffectType.SPEED, 999999, 0, false, false));
                    le.addPotionEffect(new PotionEffect(
                            PotionEffectType.FIRE_RESISTANCE, 999999, 0, false, false));
                } catch (Throwable ignored) {
                }
                // Only the most recent boss is recorded here.
                bossId = le.getUniqueId();
            }
            if (le instanceof Monster) {
                // Targets the closest eligible player at spawn time. With no one eligible, the mob
                // keeps its own targeting.
                Player t = nearestActivePlayer();
                if (t != null) ((Monster) le).setTarget(t);
            }
            // These ids drive countAliveSpawned, the CLEAR fill and clearMobs.
            spawned.add(le.getUniqueId());
        }
    }

    private static EntityType parseType(String name, EntityType fallback) {
        try {
            // valueOf matches constant names exactly. DungeonStage already uppercases mobType, and
            // unknown names throw and return the fallback.
            return EntityType.valueOf(name);
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * Tries the older max-health constant name first, then the newer one. It sets the base value
     * and fills current health up to the resulting maximum. Any failure leaves the entity's
     * default health.
     */
    private void bumpHealth(LivingEntity le, double hp) {
        try {
            Attribute attr;
            try {
                attr = Attribute.valueOf("GENERIC_MAX_HEALTH");
            } catch (IllegalArgumentException e) {
                attr = Attribute.valueOf("MAX_HEALTH");
            }
            AttributeInstance inst = le.getAttribute(attr);
            if (inst != null) {
                inst.setBaseValue(hp);
                le.setHealth(Math.min(hp, inst.getValue()));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Picks the online, non-eliminated, non-spectator member inside the instance world who is
     * closest to spawnPoint, not to the mob. It compares squared distances and returns null when
     * spawnPoint is null or no one qualifies.
     */
    public Player nearestActivePlayer() {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        Location c = spawnPoint();
        if (c == null) return null;
        for (UUID id : players) {
            if (eliminated.contains(id)) continue;
            Player p = Bukkit.getPlayer(id);
            if (p == null || world == null || !p.getWorld().equals(world)) continue;
            if (p.getGameMode() == GameMode.SPECTATOR) continue;
            double d = p.getLocation().distanceSquared(c);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    public void clearMobs() {
        if (world == null) return;
        // Removes each tracked entity, then empties the tracking list and forgets the boss.
        for (UUID id : new ArrayList<>(spawned)) {
            for (Entity e : world.getEntities()) {
                if (e.getUniqueId().equals(id)) e.remove();
            }
        }
        spawned.clear();
        bossId = null;
        // 额外扫一遍本世界，清掉所有敌对生物，避免残留
        for (Entity e : world.getEntities()) {
            if (e instanceof Monster) e.remove();
        }
    }

    // ================= 奖励 =================

    public void giveRewards(SelmeTix plugin) {
        // Rewards go only to online members who are not eliminated.
        for (UUID id : players) {
            if (eliminated.contains(id)) continue;
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            // Money and XP are skipped when their service is absent or the amount is not positive.
            // XP also needs the rpg module active.
            if (plugin.getEconomyService() != null && type.rewardMoney > 0) {
                plugin.getEconomyService().deposit(p, type.rewardMoney);
            }
            if (plugin.getRpgService() != null && plugin.moduleActive("rpg") && type.rewardXp > 0) {
                plugin.getRpgService().addXp(p, type.rewardXp, "副本通关");
            }
            for (String raw : type.rewardItems) {
                // Entries take the form material or material:amount. DIAMOND:3 gives three
                // diamonds and IRON_INGOT:70 gives 64. An unknown material is skipped, and a bad
                // number throws, which skips only that entry.
                String[] parts = raw.split(":");
                try {
                    Material mat = Material.matchMaterial(parts[0].trim());
                    if (mat == null) continue;
                    int amt = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 1;
                    p.getInventory().addItem(new ItemStack(mat, Math.max(1, Math.min(64, amt))));
                } catch (Exception ignored) {
                }
            }
            MessageUtil.send(p, "&a通关奖励已发放：&e" + type.rewardMoney + " 金币"
                    + (type.rewardXp > 0 ? " &7+ &b" + type.rewardXp + " XP" : ""));
        }
    }

    // ================= 玩家恢复 =================

    public void restorePlayer(Player p) {
        // Players with no saved mode go back to SURVIVAL.
        GameMode mode = returnMode.getOrDefault(p.getUniqueId(), GameMode.SURVIVAL);
        try {
            p.setGameMode(mode);
        } catch (Throwable ignored) {
        }
        // With no saved location, the player goes to the first loaded world's spawn, or stays
        // where they are if no worlds are loaded.
        Location back = returnLoc.getOrDefault(p.getUniqueId(),
                Bukkit.getWorlds().isEmpty() ? p.getLocation() : Bukkit.getWorlds().get(0).getSpawnLocation());
        p.teleport(back);
    }

    // ================= 工具 =================

    /** 递归删除世界目录。 */
    public static void deleteWorldFolder(File folder) {
        // Deletes children depth-first so each directory is empty before its own delete. The
        // results of the delete calls are not checked.
        if (folder == null || !folder.exists()) return;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) deleteWorldFolder(f);
                else f.delete();
            }
        }
        folder.delete();
    }

    /** 创建纯虚空世界（无方块生成）。 */
    public static World createVoidWorld(String name) {
        // FLAT with a single air layer in the void biome gives an empty world, and buildArena then
        // lays every block. If generatorSettings throws, the world is still created with default
        // flat settings.
        WorldCreator wc = new WorldCreator(name);
        wc.type(WorldType.FLAT);
        wc.generateStructures(false);
        try {
            // 仅一层空气 → 完全虚空
            wc.generatorSettings("{\"layers\":[{\"block\":\"air\",\"height\":1}],\"biome\":\"the_void\"}");
        } catch (Throwable ignored) {
        }
        return Bukkit.createWorld(wc);
    }
}
