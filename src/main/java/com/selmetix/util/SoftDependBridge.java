/*
 * Decides which of this plugin's own modules step aside because a competing plugin is installed
 * and enabled. refresh() rebuilds the suppressed set, the module-to-plugin map and the adaptation
 * log from the static CONFLICTS table, the config keys softdepend.auto-adapt and
 * softdepend.force-keep, and plugin lookups. isActive and the other getters only read that state,
 * so they report nothing suppressed until refresh has run. Module ids are passed through norm
 * everywhere, so config entries and callers may differ in case, underscores versus hyphens, and
 * surrounding spaces.
 */
package com.selmetix.util;

import com.selmetix.SelmeTix;
import com.selmetix.protocol.GProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * 互斥模块自动适配。
 *
 * 刷新时扫描已安装的"竞争插件"，给出让出清单，
 * 供各业务模块 {@link #isActive(String)} 查询。
 *
 * 支持 softdepend.force-keep 白名单反向保留。
 *
 * 依赖检测仅按插件名字符串查询，未装则不生效。
 */
public final class SoftDependBridge {

    /** 竞争插件:互斥模块 映射（插件名 -> 应让出的模块ID） */
    private static final Map<String[], String[]> CONFLICTS = new LinkedHashMap<>();

    static {
        // Each entry means that the first enabled plugin in the key array makes every listed
        // module id yield. Keys are arrays, so the map is only iterated and never looked up.
        // Insertion order matters: with both Essentials and CMI enabled, "tpa" is attributed to
        // Essentials because its entry comes first.
        CONFLICTS.put(new String[]{"Essentials", "EssentialsX"},
                new String[]{"tpa", "back", "homes", "warps", "kit", "msg", "fly", "hat", "suicide",
                        "heal", "feed", "repair", "trash", "workbench", "enderchest", "god", "vanish",
                        "invsee", "near", "weather", "jail", "chatfilter", "broadcast", "itemmanager"});
        // CMI's list adds clearlag and scoreboard to the Essentials set.
        CONFLICTS.put(new String[]{"CMI"},
                new String[]{"tpa", "back", "homes", "warps", "kit", "msg", "fly", "hat", "suicide",
                        "heal", "feed", "repair", "trash", "workbench", "enderchest", "god", "vanish",
                        "invsee", "near", "weather", "jail", "chatfilter", "broadcast", "clearlag",
                        "scoreboard", "itemmanager"});
        CONFLICTS.put(new String[]{"ClearLag", "ClearLagg", "LagAssist"},
                new String[]{"clearlag"});
        CONFLICTS.put(new String[]{"Lockette", "LockettePro", "LWC", "BlockLocker"},
                new String[]{"chestlock"});
        CONFLICTS.put(new String[]{"GriefPrevention", "Residence", "Lands", "RedProtect"},
                new String[]{"landclaim"});
        CONFLICTS.put(new String[]{"PlotSquared"},
                new String[]{"plots"});
        CONFLICTS.put(new String[]{"BentoBox", "SuperiorSkyblock2", "IridiumSkyblock", "ASkyBlock", "uSkyBlock"},
                new String[]{"skyblock"});
        CONFLICTS.put(new String[]{"FeatherBoard", "AnimatedScoreboard", "TAB"},
                new String[]{"scoreboard", "tablist"});
        CONFLICTS.put(new String[]{"ChatControl", "ChatControlRed", "AdvancedChat", "VentureChat"},
                new String[]{"chatfilter"});
        CONFLICTS.put(new String[]{"ServerUtils", "UltimateAutoRestart"},
                new String[]{"autorestart"});
        CONFLICTS.put(new String[]{"AuctionHouse", "GlobalMarket", "zAuctionHouseV3"},
                new String[]{"market"});
        CONFLICTS.put(new String[]{"BetterRTP", "RandomTeleport"},
                new String[]{"rtp"});
        CONFLICTS.put(new String[]{"ChestShop", "QuickShop", "QuickShop-Hikari", "Shopkeepers", "EconomyShopGUI"},
                new String[]{"chestshop", "servershop"});
        CONFLICTS.put(new String[]{"TradeSystem", "TradeMe", "SafeTrade"},
                new String[]{"trade"});
        CONFLICTS.put(new String[]{"DeathChest", "CorpseReborn", "AngelChest"},
                new String[]{"deathchest"});
        CONFLICTS.put(new String[]{"AntiAFK", "EssentialsAFK"},
                new String[]{"afk"});
        CONFLICTS.put(new String[]{"TreeFeller", "Timber", "LumberJack"},
                new String[]{"timber"});
        CONFLICTS.put(new String[]{"SilkSpawners", "MineableSpawners", "SpawnerMeta"},
                new String[]{"spawner"});
        CONFLICTS.put(new String[]{"VeinMiner", "OreExcavation"},
                new String[]{"veinminer"});
        CONFLICTS.put(new String[]{"WildStacker", "StackMob", "RoseStacker"},
                new String[]{"mobstack"});
        CONFLICTS.put(new String[]{"GSit", "Sit"},
                new String[]{"sit"});
        CONFLICTS.put(new String[]{"AuraSkills", "AureliumSkills", "Heroes", "SkillAPI", "mcMMO"},
                new String[]{"rpg"});
        CONFLICTS.put(new String[]{"MythicDungeons", "DungeonsXL", "Mythic Dungeons"},
                new String[]{"dungeons"});
        CONFLICTS.put(new String[]{"MiniGames", "Arcade", "BedWars1058", "TheBridge", "HideAndSeek"},
                new String[]{"minigames"});
        CONFLICTS.put(new String[]{"CoreProtect", "Prism", "LogBlock"},
                new String[]{"blocklog"});
        CONFLICTS.put(new String[]{"CombatLogX", "CombatTagPlus", "PvpManager"},
                new String[]{"combattag"});
        CONFLICTS.put(new String[]{"PlayerWarps", "ExcellentWarps"},
                new String[]{"pwarp"});
        CONFLICTS.put(new String[]{"BackpackPlus", "Minepacks"},
                new String[]{"backpack"});
        CONFLICTS.put(new String[]{"DecentHolograms", "HolographicDisplays", "FancyHolograms"},
                new String[]{"hologram"});
        CONFLICTS.put(new String[]{"Multiverse-Portals", "MVPortals", "BungeePortals", "AdvancedPortals"},
                new String[]{"customportal"});
        CONFLICTS.put(new String[]{"WorldEdit", "FastAsyncWorldEdit", "AsyncWorldEdit", "FAWE"},
                new String[]{"worldedit"});
        CONFLICTS.put(new String[]{"Multiverse-Core", "MultiWorld", "MyWorlds", "Hyperverse"},
                new String[]{"worldmanager"});
        CONFLICTS.put(new String[]{"LuckPerms", "PermissionsEx", "UltraPermissions", "PowerfulPerms", "GroupManager"},
                new String[]{"permissiongroups"});
        CONFLICTS.put(new String[]{"Quests", "BattlePass"},
                new String[]{"dailyquest"});
        CONFLICTS.put(new String[]{"Jobs", "JobsReborn"},
                new String[]{"jobs"});
        CONFLICTS.put(new String[]{"SimpleClans", "Clans"},
                new String[]{"clan"});
        CONFLICTS.put(new String[]{"MarriageMaster", "Marriage"},
                new String[]{"marriage"});
        CONFLICTS.put(new String[]{"MyPet", "SimplePets"},
                new String[]{"pet"});
        CONFLICTS.put(new String[]{"SuperbVote", "Votifier", "NuVotifier"},
                new String[]{"vote"});
        CONFLICTS.put(new String[]{"CrazyCrates", "ExcellentCrates"},
                new String[]{"crate"});
        CONFLICTS.put(new String[]{"Maintenance", "ServerListPlus"},
                new String[]{"maintenance"});
        // The id is already hyphenated, and norm turns underscores into hyphens, so a caller
        // passing "shengdian_bots" still matches.
        CONFLICTS.put(new String[]{"FakePlayer", "minecraft-fakeplayer", "LeafBot"},
                new String[]{"shengdian-bots"});
    }

    /**
     * Supplies the configuration and the logger used by refresh and isActive.
     */
    private final SelmeTix plugin;

    /** 被主动让出的模块，及让出给的竞争插件名 */
    private final Set<String> suppressed = new LinkedHashSet<>();
    /**
     * Maps each suppressed module to the plugin it yielded to, keeping the earliest table entry's
     * plugin.
     */
    private final Map<String, String> suppressedBy = new LinkedHashMap<>();

    /** 已检测到的外部能力（供其它模块查询，如经济/变量） */
    private boolean vault, placeholderApi, protocolLib;

    /** 本次适配的日志行 */
    private final List<String> adaptLog = new ArrayList<>();

    /**
     * No scanning happens here: the capability flags stay false and the sets stay empty until
     * refresh is called.
     */
    public SoftDependBridge(SelmeTix plugin) {
        this.plugin = plugin;
    }

    /** 扫描并给出适配结果。 */
    public void refresh() {
        // Clearing first lets refresh be rerun after plugins or config change without leaving
        // stale suppressions.
        suppressed.clear();
        suppressedBy.clear();
        adaptLog.clear();

        // These capabilities are detected before the auto-adapt check, so hasVault and the related
        // getters are valid even when adaptation is off.
        vault = present("Vault");
        placeholderApi = present("PlaceholderAPI");
        protocolLib = present("ProtocolLib");

        // With auto-adapt off, nothing is suppressed, so isActive depends only on each module's
        // enabled flag. The single log line is returned before the logging loop, so it is never
        // written to the logger.
        if (!plugin.getConfig().getBoolean("softdepend.auto-adapt", true)) {
            adaptLog.add("自动适配已关闭");
            return;
        }

        // Null and blank entries are dropped, and the rest are normalized. Example: " ClearLag "
        // becomes "clearlag".
        Set<String> force = new LinkedHashSet<>();
        for (String f : plugin.getConfig().getStringList("softdepend.force-keep")) {
            if (f != null && !f.isBlank()) force.add(norm(f));
        }

        for (Map.Entry<String[], String[]> e : CONFLICTS.entrySet()) {
            // Only the first enabled plugin in the group is reported. Example: with LWC and
            // BlockLocker both enabled, the hit is "LWC".
            String hit = firstPresent(e.getKey());
            if (hit == null) continue;
            List<String> yielded = new ArrayList<>();
            for (String mod : e.getValue()) {
                String n = norm(mod);
                if (n.isEmpty()) continue;
                if (force.contains(n)) continue; // 白名单反向保留
                suppressed.add(n);
                // putIfAbsent keeps the first attribution when several groups suppress the same
                // module.
                suppressedBy.putIfAbsent(n, hit);
                yielded.add(n);
            }
            // A group whose modules are all kept by force-keep adds no log line.
            if (!yielded.isEmpty()) {
                adaptLog.add("检测到 " + hit + " → 让出: " + String.join(", ", yielded));
            }
        }

        if (vault) adaptLog.add("已对接 Vault");
        else adaptLog.add("未装 Vault，使用内置经济");

        if (placeholderApi) adaptLog.add("已检测到 PlaceholderAPI");

        if (GProtocol.isEnabled()) {
            adaptLog.add("内置协议层 GProtocol 已启用（无需 ProtocolLib）");
        }
        if (protocolLib) {
            adaptLog.add("已检测到外置 ProtocolLib（可并存；业务默认走内置 GProtocol）");
        }

        // Geyser-Spigot is looked up first, with "Geyser" as a fallback. This only adds a log line
        // and suppresses no module.
        Plugin geyser =
                Bukkit.getPluginManager().getPlugin("Geyser-Spigot");
        if (geyser == null) geyser = Bukkit.getPluginManager().getPlugin("Geyser");
        if (geyser != null && geyser.isEnabled()) {
            adaptLog.add("检测到 " + geyser.getName() + "：自研基岩互通将不抢端口（由 BedrockBridge 处理）");
        }

        // The log is written only when auto-adapt is on, with each line prefixed and logged at
        // info level.
        for (String line : adaptLog) {
            plugin.getLogger().info("[适配] " + line);
        }
    }

    /**
     * 模块是否应运行。
     *
     * 优先级：模块自身 enabled 开关（用户显式关闭永远生效）>
     * 软依赖自动让出（仅当模块仍为开启时才跳过）。
     */
    public boolean isActive(String module) {
        String name = norm(module);
        // The path uses the normalized name, so isActive("Chest_Shop") reads
        // modules.chest-shop.enabled, and a missing key counts as enabled. An explicit false
        // always wins, and otherwise the suppression set decides.
        if (!plugin.getConfig().getBoolean("modules." + name + ".enabled", true)) {
            return false;
        }
        return !suppressed.contains(name);
    }

    /**
     * This looks only at the suppression set and ignores the module's enabled flag.
     */
    public boolean isSuppressed(String module) { return suppressed.contains(norm(module)); }

    /**
     * Returns null for a module that is not suppressed.
     */
    public String suppressedByPlugin(String module) { return suppressedBy.get(norm(module)); }

    /**
     * These are read-only views over the live collections, so they show the results of later
     * refresh calls.
     */
    public Set<String> suppressedModules() { return Collections.unmodifiableSet(suppressed); }

    public List<String> adaptLog() { return Collections.unmodifiableList(adaptLog); }

    public boolean hasVault() { return vault; }
    public boolean hasPlaceholderApi() { return placeholderApi; }
    public boolean hasProtocolLib() { return protocolLib; }

    // ---------- 内部 ----------

    private static String norm(String module) {
        // Null becomes "". Otherwise the name is lowercased with Locale.ROOT, underscores become
        // hyphens, and surrounding whitespace is trimmed.
        return module == null ? "" : module.toLowerCase(Locale.ROOT).replace('_', '-').trim();
    }

    private static String firstPresent(String[] names) {
        // Array order sets priority, and null means no listed plugin is enabled.
        for (String n : names) if (present(n)) return n;
        return null;
    }

    private static boolean present(String name) {
        Plugin p = Bukkit.getPluginManager().getPlugin(name);
        // A plugin that is installed but disabled counts as absent.
        return p != null && p.isEnabled();
    }
}
