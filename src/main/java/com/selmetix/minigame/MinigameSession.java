/*
 * Holds the runtime state of one minigame instance in public fields, which the manager and
 * listener read and write directly. storeAndClear records a joining player's location, game mode,
 * inventory and armor, then resets the player for play; restore later puts the saved values back.
 * The listener uses phase, type and respawning to decide which events to cancel, and the remaining
 * collections carry per-mode data such as spawns, beds and the hot potato holder.
 */
package com.selmetix.minigame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * 单个小游戏的运行期状态。<br>
 * 记录玩家集合、阶段、各自的归还信息与任务句柄，是各模式共享的状态袋。
 */
public final class MinigameSession {

    /**
     * Constants are declared in lifecycle order; the listener allows damage and block breaking
     * only in RUNNING.
     */
    public enum Phase { WAITING, COUNTDOWN, RUNNING, ENDING }

    public final String instanceId;            // 实例 id
    public final MinigameType type;
    /**
     * Not final, so it can be assigned after construction.
     */
    public World world;                        // 该实例所在的世界

    public Phase phase = Phase.WAITING;
    public final Set<UUID> players = new HashSet<>();     // 全部参赛者
    /**
     * A subset view of players: players keeps everyone who joined, while alive tracks who is still
     * in play.
     */
    public final Set<UUID> alive = new HashSet<>();       // 仍在场上的玩家
    public final Set<UUID> seekers = new HashSet<>();     // 躲猫猫中的追捕者

    // 归还信息：每个参赛者退出小游戏时需要恢复
    public final Map<UUID, Location> returnLoc = new HashMap<>();
    /**
     * The return maps are keyed by player UUID, and restore reads them without removing entries.
     */
    public final Map<UUID, GameMode> returnMode = new HashMap<>();
    public final Map<UUID, ItemStack[]> returnInv = new HashMap<>();
    public final Map<UUID, ItemStack[]> returnArmor = new HashMap<>();

    // 计时
    public int taskId = -1;                    // 主任务 id
    public long startedAt;                     // RUNNING 起始时间
    public long endsAt;                        // RUNNING 应到达的结束时间
    public int   roundSeconds;                 // RUNNING 总时长（秒）
    public BossBar bar;                        // 屏幕上方 boss bar

    // 模式私有状态（按需使用）
    public UUID hotPotatoHolder;               // 烫手山芋当前携带者
    public final List<Location> islandSpawns = new ArrayList<>();       // 空岛模式各岛出生点
    public final Map<UUID, Location> assignedSpawn = new HashMap<>();   // 每名参赛者分配到的出生点
    public final Map<UUID, Location> bedBlocks = new HashMap<>();       // BedWars：床位方块位置
    /**
     * Keyed by team UUID; hasBed answers from this set.
     */
    public final Set<UUID> bedsIntact = new HashSet<>();                // BedWars：床仍存在的队伍
    /**
     * The listener cancels all damage to or from any player in this set.
     */
    public final Set<UUID> respawning = new HashSet<>();                // 战斗模式：当前正在复活流程中的玩家
    public int generatorTick;                  // 起床/空岛：资源生成器节拍
    public boolean ending;                     // 是否已进入结束流程
    public boolean uhcBorderShrinking;         // UHC：边界是否正在收缩

    public MinigameSession(String instanceId, MinigameType type) {
        this.instanceId = instanceId;
        this.type = type;
    }

    /** 记录玩家的原始位置/装备/模式并清空状态，关局时恢复。 */
    public void storeAndClear(Player p) {
        // Cloned so that later movement cannot change the saved spot.
        returnLoc.put(p.getUniqueId(), p.getLocation().clone());
        returnMode.put(p.getUniqueId(), p.getGameMode());
        // Saved before the clear on the next lines, so restore has the pre-game items.
        returnInv.put(p.getUniqueId(), p.getInventory().getContents());
        returnArmor.put(p.getUniqueId(), p.getInventory().getArmorContents());
        // 小游戏干净开局
        p.getInventory().clear();
        p.getInventory().setArmorContents(null);
        // 战斗模式（空岛/起床/UHC）走 SURVIVAL；其余模式使用 ADVENTURE
        p.setGameMode(type.isCombatMode()
                ? GameMode.SURVIVAL : GameMode.ADVENTURE);
        // Bukkit's setHealth throws when the value exceeds the player's max health, so a failure
        // is ignored and the reset continues.
        try { p.setHealth(20.0); } catch (Throwable ignore) {}
        p.setFoodLevel(20);
        p.setFireTicks(0);
        // Effect removal failures are ignored so that joining still completes.
        try { p.getActivePotionEffects().forEach(e -> p.removePotionEffect(e.getType())); } catch (Throwable ignore) {}
    }

    /** 关局恢复。 */
    public void restore(Player p) {
        // Every step shares one try block, so an exception silently skips the rest; for example, a
        // failed teleport leaves fire and effects uncleared.
        try {
            // Clearing first discards items gained in the game even when no saved inventory
            // exists.
            p.getInventory().clear();
            ItemStack[] inv = returnInv.get(p.getUniqueId());
            ItemStack[] arm = returnArmor.get(p.getUniqueId());
            if (inv != null) p.getInventory().setContents(inv);
            if (arm != null) p.getInventory().setArmorContents(arm);
            // A player never stored falls back to SURVIVAL.
            p.setGameMode(returnMode.getOrDefault(p.getUniqueId(), GameMode.SURVIVAL));
            Location back = returnLoc.get(p.getUniqueId());
            if (back != null) p.teleport(back);
            p.setFireTicks(0);
            p.getActivePotionEffects().forEach(e -> p.removePotionEffect(e.getType()));
        } catch (Throwable ignore) {}
    }

    public boolean hasBed(UUID team) { return bedsIntact.contains(team); }
}
