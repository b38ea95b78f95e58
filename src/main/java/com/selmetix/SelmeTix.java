/*
 * Bootstraps and tears down the plugin suite. On enable it first repairs an unparsable config.yml,
 * runs the license check and normalises the cloud settings. It then builds every service in
 * dependency order and registers the listeners and command executors, both through the
 * CommandBinder and through direct getCommand loops. Some start-up steps are scheduled a few ticks
 * later. Services live in fields exposed by getters, and the static instance is reachable through
 * get(). onDisable saves or shuts down each non-null service. reload and onModulesHotSynced re-run
 * the config-dependent refreshes. moduleActive combines suite switches, soft-dependency state and
 * per-module flags to decide whether a feature runs.
 */
package com.selmetix;

import com.selmetix.addon.AddonCommands;
import com.selmetix.addon.BackpackService;
import com.selmetix.addon.BlockLogService;
import com.selmetix.addon.CombatTagService;
import com.selmetix.addon.DailyQuestService;
import com.selmetix.addon.HologramService;
import com.selmetix.addon.PlayerWarpService;
import com.selmetix.addon.TabListService;
import com.selmetix.auth.AuthCommands;
import com.selmetix.auth.AuthService;
import com.selmetix.basic.BasicFeatures;
import com.selmetix.basic.TpaManager;
import com.selmetix.bedrock.BedrockBridgeService;
import com.selmetix.bedrock.GeyserCompat;
import com.selmetix.check.CheckManager;
import com.selmetix.claim.ClaimCommand;
import com.selmetix.claim.ClaimListener;
import com.selmetix.claim.ClaimManager;
import com.selmetix.cloud.ClaimPortalBridge;
import com.selmetix.cloud.CloudClient;
import com.selmetix.cloud.CloudCrypto;
import com.selmetix.cloud.CloudDataStore;
import com.selmetix.cloud.GuardianUiAuthority;
import com.selmetix.cloud.LicenseGuard;
import com.selmetix.command.CommandBinder;
import com.selmetix.command.GuardianCommand;
import com.selmetix.compat.VersionApi;
import com.selmetix.custommob.CustomMobCommand;
import com.selmetix.custommob.CustomMobService;
import com.selmetix.custommob.RpgMobCommand;
import com.selmetix.data.PlayerDataManager;
import com.selmetix.dungeon.DungeonCommand;
import com.selmetix.dungeon.DungeonListener;
import com.selmetix.dungeon.DungeonManager;
import com.selmetix.economy.EconomyCommand;
import com.selmetix.economy.EconomyService;
import com.selmetix.extra.AdminSocialExtras;
import com.selmetix.extra.ExtraCommands;
import com.selmetix.extra.RewardExtras;
import com.selmetix.extra.ServerShop;
import com.selmetix.extra.WorldExtras;
import com.selmetix.feature.FeatureListener;
import com.selmetix.feature.HomeCommand;
import com.selmetix.feature.HomeManager;
import com.selmetix.feature.WarpCommand;
import com.selmetix.feature.WarpManager;
import com.selmetix.hud.HudBridge;
import com.selmetix.hud.HudCommand;
import com.selmetix.hud.HudLayoutStore;
import com.selmetix.itemmgr.ItemManagerCommands;
import com.selmetix.listener.BreakListener;
import com.selmetix.listener.CombatListener;
import com.selmetix.listener.ConnectionListener;
import com.selmetix.listener.InventoryListener;
import com.selmetix.listener.MovementListener;
import com.selmetix.listener.PlaceListener;
import com.selmetix.market.MarketCommand;
import com.selmetix.market.MarketGui;
import com.selmetix.market.MarketManager;
import com.selmetix.menu.MenuCommand;
import com.selmetix.menu.MenuGui;
import com.selmetix.menu.MenuManager;
import com.selmetix.minigame.MinigameCommand;
import com.selmetix.minigame.MinigameListener;
import com.selmetix.minigame.MinigameManager;
import com.selmetix.moderation.AutoRestartService;
import com.selmetix.moderation.ChatFilter;
import com.selmetix.moderation.JailManager;
import com.selmetix.moderation.ModerationFeatures;
import com.selmetix.perms.PermissionGroupCommand;
import com.selmetix.perms.PermissionGroupListener;
import com.selmetix.perms.PermissionGroupService;
import com.selmetix.plot.PlotCommand;
import com.selmetix.plot.PlotListener;
import com.selmetix.plot.PlotManager;
import com.selmetix.portal.PortalCommand;
import com.selmetix.portal.PortalListener;
import com.selmetix.portal.PortalService;
import com.selmetix.protocol.GProtocol;
import com.selmetix.protocol.ProtocolManager;
import com.selmetix.punish.PunishmentManager;
import com.selmetix.rpg.RpgCommand;
import com.selmetix.rpg.RpgGui;
import com.selmetix.rpg.RpgListener;
import com.selmetix.rpg.RpgService;
import com.selmetix.shengdian.FakeBotManager;
import com.selmetix.shengdian.HopperCounterService;
import com.selmetix.shengdian.ShengdianCommands;
import com.selmetix.skyblock.IslandCommand;
import com.selmetix.skyblock.IslandListener;
import com.selmetix.skyblock.IslandManager;
import com.selmetix.survival.AfkService;
import com.selmetix.survival.ChestShopListener;
import com.selmetix.survival.DeathChestListener;
import com.selmetix.survival.SleepSkipListener;
import com.selmetix.survival.SpawnerListener;
import com.selmetix.survival.SurvivalCommands;
import com.selmetix.survival.TimberListener;
import com.selmetix.survival.TradeService;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;
import com.selmetix.util.PluginUpdateChecker;
import com.selmetix.util.ServerVersion;
import com.selmetix.util.SoftDependBridge;
import com.selmetix.utility.ChestLockManager;
import com.selmetix.utility.ClearLagService;
import com.selmetix.utility.ScoreboardService;
import com.selmetix.utility.UtilityFeatures;
import com.selmetix.vac.VacBridge;
import com.selmetix.we.WorldEditListener;
import com.selmetix.we.WorldEditLite;
import com.selmetix.world.WorldProtectListener;
import com.selmetix.worldmgr.WorldManagerCommand;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** SelmeTix — 生存 API 模式 + 云面板对接。 */
public final class SelmeTix extends JavaPlugin {

    /**
     * Set once when the class loads, from CloudCrypto.apiBase(). cloudApiBase() returns whatever
     * this public static field holds at call time, and the cloud.api-url config key is not
     * consulted; ensureCloudApiUrl even removes that key.
     */
    public static String DEFAULT_CLOUD_API = CloudCrypto.apiBase();

    /**
     * Assigned as the very first step of onEnable, so services constructed later in enable can
     * reach the plugin through get(). Before enable runs, get() returns null.
     */
    private static SelmeTix instance;
    /**
     * Every service field below is assigned only inside onEnable. A field stays null if enable
     * stops before reaching it, which is why onDisable and most calls in the refresh methods test
     * each one for null first.
     */
    private PlayerDataManager dataManager;
    private CheckManager checkManager;
    private PunishmentManager punishmentManager;
    private CloudClient cloudClient;
    private ClaimManager claimManager;
    private HomeManager homeManager;
    private PlotManager plotManager;
    private IslandManager islandManager;
    private CustomMobService customMobService;
    private WarpManager warpManager;
    private CommandBinder commandBinder;
    private EconomyService economyService;
    private MarketManager marketManager;
    private MenuManager menuManager;
    private MenuGui menuGui;
    private ClearLagService clearLagService;
    private ChestLockManager chestLockManager;
    private ScoreboardService scoreboardService;
    private JailManager jailManager;
    private ChatFilter chatFilter;
    private AutoRestartService autoRestartService;
    private SoftDependBridge softDepend;
    private TradeService tradeService;
    private AfkService afkService;
    private ServerShop serverShop;
    private WorldExtras worldExtras;
    private RewardExtras rewardExtras;
    private AdminSocialExtras adminSocial;
    private RpgService rpgService;
    private DungeonManager dungeonManager;
    private MinigameManager minigameManager;
    private PortalService portalService;
    private WorldEditLite worldEditLite;
    private WorldManagerCommand worldManagerCommand;
    private ItemManagerCommands itemManagerCommands;
    private HudLayoutStore hudLayoutStore;
    private HudBridge hudBridge;
    private VacBridge vacBridge;
    private GuardianUiAuthority guardianUiAuthority;
    private PermissionGroupService permissionGroupService;
    private BlockLogService blockLogService;
    private CombatTagService combatTagService;
    private PlayerWarpService playerWarpService;
    private BackpackService backpackService;
    private HologramService hologramService;
    private DailyQuestService dailyQuestService;
    private BasicFeatures basicFeatures;
    private MarketGui marketGui;
    private TabListService tabListService;
    private ClaimPortalBridge claimPortalBridge;
    private AuthService authService;
    private CloudDataStore cloudDataStore;
    private HopperCounterService hopperCounterService;
    private FakeBotManager fakeBotManager;
    private BedrockBridgeService bedrockBridge;
    private GeyserCompat geyserCompat;

    @Override
    public void onEnable() {
        instance = this;
        // Writes the bundled config.yml only when no file exists yet. It must come before
        // repairBrokenConfig and before any getConfig read, so there is always a file to validate.
        saveDefaultConfig();
        // Runs before anything reads configuration, so the rest of enable sees either the original
        // file or a regenerated default carrying any rescued license key.
        repairBrokenConfig();

        // verify must run before ensureCloudApiUrl, because that method logs its status from
        // LicenseGuard.isOk(). A failed check only produces the warning below; enable carries on
        // with every other feature.
        LicenseGuard.verify(this);
        ensureCloudApiUrl();
        if (!LicenseGuard.isOk()) {
            getLogger().warning("云面板：完整性校验失败（" + LicenseGuard.failReason() + "），已禁用对接");
        }
        // Runs before any service is constructed.
        VersionApi.bootstrap(getLogger());
        // Throwable is caught, not just Exception, so even a linkage error in the protocol layer
        // only logs a warning. In that case GProtocol stays disabled and getProtocolManager()
        // returns null.
        try {
            GProtocol.enable(this);
        } catch (Throwable t) {
            getLogger().warning("[GProtocol] 启用失败: " + t.getMessage());
        }

        // Created and refreshed before any feature service, because moduleActive delegates to
        // softDepend once it is non-null. A second refresh is scheduled 40 ticks later near the
        // end of enable.
        softDepend = new SoftDependBridge(this);
        softDepend.refresh();
        dataManager = new PlayerDataManager();
        punishmentManager = new PunishmentManager(this);
        checkManager = new CheckManager(this);
        cloudClient = new CloudClient(this);
        guardianUiAuthority = new GuardianUiAuthority(this);
        cloudDataStore = new CloudDataStore(this);
        // bootstrap runs before the economy and feature services below are constructed.
        cloudDataStore.bootstrap();

        // Feature services are constructed here, each receiving the plugin. Their listeners and
        // commands are wired up further down, once every object they reference exists.
        economyService = new EconomyService(this);
        claimManager = new ClaimManager(this);
        homeManager = new HomeManager(this);
        plotManager = new PlotManager(this);
        islandManager = new IslandManager(this);
        customMobService = new CustomMobService(this);
        warpManager = new WarpManager(this);
        marketManager = new MarketManager(this);
        menuManager = new MenuManager(this);
        // The menu GUI shares the menuManager built on the previous line; the same GUI is later
        // registered as an event listener.
        menuGui = new MenuGui(this, menuManager);
        clearLagService = new ClearLagService(this);
        chestLockManager = new ChestLockManager(this);
        scoreboardService = new ScoreboardService(this);
        jailManager = new JailManager(this);
        chatFilter = new ChatFilter(this);
        autoRestartService = new AutoRestartService(this);
        tradeService = new TradeService(this);
        afkService = new AfkService(this);
        serverShop = new ServerShop(this);
        worldExtras = new WorldExtras(this);
        rewardExtras = new RewardExtras(this);
        adminSocial = new AdminSocialExtras(this);
        rpgService = new RpgService(this);
        // The RPG GUI and command are locals rather than fields. After construction they are
        // referenced only by listener registration and command binding further down.
        RpgGui rpgGui = new RpgGui(rpgService);
        RpgCommand rpgCmd = new RpgCommand(this, rpgService, rpgGui);
        dungeonManager = new DungeonManager(this);
        DungeonCommand dungeonCmd = new DungeonCommand(this, dungeonManager);
        minigameManager = new MinigameManager(this);
        MinigameCommand minigameCmd = new MinigameCommand(this, minigameManager);
        portalService = new PortalService(this);
        PortalCommand portalCmd = new PortalCommand(portalService);
        worldEditLite = new WorldEditLite(this);
        worldManagerCommand = new WorldManagerCommand(this);
        permissionGroupService = new PermissionGroupService(this);
        PermissionGroupCommand permCmd = new PermissionGroupCommand(permissionGroupService);

        blockLogService = new BlockLogService(this);
        combatTagService = new CombatTagService(this);
        playerWarpService = new PlayerWarpService(this);
        backpackService = new BackpackService(this);
        hologramService = new HologramService(this);
        dailyQuestService = new DailyQuestService(this);
        tabListService = new TabListService(this);
        // AddonCommands receives five of the addon services; the combat tag and tab list services
        // are not passed in. The item manager is created afterwards and injected through
        // setItemManager, because it needs backpackService, which already exists at this point.
        AddonCommands addonCmd = new AddonCommands(this, blockLogService, playerWarpService,
            backpackService, hologramService, dailyQuestService);
        // Shares the same backpackService instance that AddonCommands received.
        itemManagerCommands = new ItemManagerCommands(this, backpackService);
        addonCmd.setItemManager(itemManagerCommands);

        hudLayoutStore = new HudLayoutStore(this);
        hudBridge = new HudBridge(this, hudLayoutStore);
        vacBridge = new VacBridge(this);
        HudCommand hudCmd = new HudCommand(this, hudBridge, hudLayoutStore);

        // TpaManager is passed only to BasicFeatures. The local alias basic refers to the same
        // object that the basicFeatures field holds.
        TpaManager tpaManager = new TpaManager(this);
        basicFeatures = new BasicFeatures(this, tpaManager);
        BasicFeatures basic = basicFeatures;
        // These feature bundles take services that were constructed above. Each bundle is both
        // registered as an event listener and bound as a command handler further down.
        UtilityFeatures utility = new UtilityFeatures(this, clearLagService, chestLockManager, scoreboardService);
        ModerationFeatures moderation = new ModerationFeatures(this, jailManager, chatFilter, autoRestartService);
        SurvivalCommands survivalCmd = new SurvivalCommands(this, tradeService);
        ExtraCommands extraCmd = new ExtraCommands(this, serverShop, worldExtras, rewardExtras, adminSocial);

        authService = new AuthService(this);
        AuthCommands authCmd = new AuthCommands(this, authService);

        hopperCounterService = new HopperCounterService(this);
        fakeBotManager = new FakeBotManager(this);
        ShengdianCommands shengdianCmd = new ShengdianCommands(this, hopperCounterService, fakeBotManager);

        // The binder is created before any handlers are attached. Every setXxxHandlers call has to
        // happen before bindDefaults at the end of the binding block.
        commandBinder = new CommandBinder(this);
        // Created here, ahead of listener registration, because it is registered as a listener and
        // also passed into MarketCommand further down.
        marketGui = new MarketGui(this, marketManager);

        // Each listener object is registered exactly once. Several of them, such as basic,
        // utility, moderation and hudCmd, are also command handlers, so one instance serves both
        // events and commands and shares its state across both.
        getServer().getPluginManager().registerEvents(new ConnectionListener(this), this);
        getServer().getPluginManager().registerEvents(new MovementListener(this), this);
        getServer().getPluginManager().registerEvents(new CombatListener(this), this);
        getServer().getPluginManager().registerEvents(new PlaceListener(this), this);
        getServer().getPluginManager().registerEvents(new BreakListener(this), this);
        getServer().getPluginManager().registerEvents(new InventoryListener(this), this);
        getServer().getPluginManager().registerEvents(new ClaimListener(this, claimManager), this);
        getServer().getPluginManager().registerEvents(new FeatureListener(this), this);
        getServer().getPluginManager().registerEvents(new PlotListener(this, plotManager), this);
        getServer().getPluginManager().registerEvents(new IslandListener(this, islandManager), this);
        getServer().getPluginManager().registerEvents(new WorldProtectListener(this, claimManager, plotManager), this);
        getServer().getPluginManager().registerEvents(marketGui, this);
        getServer().getPluginManager().registerEvents(menuGui, this);
        getServer().getPluginManager().registerEvents(basic, this);
        getServer().getPluginManager().registerEvents(chestLockManager, this);
        getServer().getPluginManager().registerEvents(utility, this);
        getServer().getPluginManager().registerEvents(chatFilter, this);
        getServer().getPluginManager().registerEvents(moderation, this);
        getServer().getPluginManager().registerEvents(tradeService, this);
        getServer().getPluginManager().registerEvents(afkService, this);
        getServer().getPluginManager().registerEvents(new ChestShopListener(this), this);
        getServer().getPluginManager().registerEvents(new DeathChestListener(this), this);
        getServer().getPluginManager().registerEvents(new TimberListener(this), this);
        getServer().getPluginManager().registerEvents(new SleepSkipListener(this), this);
        getServer().getPluginManager().registerEvents(new SpawnerListener(this), this);
        getServer().getPluginManager().registerEvents(serverShop, this);
        getServer().getPluginManager().registerEvents(worldExtras, this);
        getServer().getPluginManager().registerEvents(rewardExtras, this);
        getServer().getPluginManager().registerEvents(adminSocial, this);
        getServer().getPluginManager().registerEvents(new RpgListener(rpgService), this);
        getServer().getPluginManager().registerEvents(rpgGui, this);
        getServer().getPluginManager().registerEvents(new DungeonListener(dungeonManager), this);
        getServer().getPluginManager().registerEvents(new MinigameListener(minigameManager), this);
        getServer().getPluginManager().registerEvents(new PortalListener(portalService), this);
        getServer().getPluginManager().registerEvents(new WorldEditListener(this, worldEditLite), this);
        getServer().getPluginManager().registerEvents(new PermissionGroupListener(this, permissionGroupService), this);
        getServer().getPluginManager().registerEvents(blockLogService, this);
        getServer().getPluginManager().registerEvents(combatTagService, this);
        getServer().getPluginManager().registerEvents(backpackService, this);
        getServer().getPluginManager().registerEvents(hudCmd, this);
        getServer().getPluginManager().registerEvents(dailyQuestService, this);
        getServer().getPluginManager().registerEvents(authService, this);
        getServer().getPluginManager().registerEvents(hopperCounterService, this);

        // getCommand returns null for a name that plugin.yml does not declare; the null check
        // simply skips binding in that case. One GuardianCommand instance serves as both executor
        // and tab completer.
        PluginCommand cmd = getCommand("selmetix");
        if (cmd != null) {
            GuardianCommand executor = new GuardianCommand(this);
            cmd.setExecutor(executor);
            cmd.setTabCompleter(executor);
        }
        // Command objects are built only after every manager they wrap exists. Each is then handed
        // to the binder or bound directly.
        ClaimCommand claimCmd = new ClaimCommand(this, claimManager);
        HomeCommand homeCmd = new HomeCommand(this, homeManager);
        PlotCommand plotCmd = new PlotCommand(this, plotManager);
        IslandCommand islandCmd = new IslandCommand(this, islandManager);
        CustomMobCommand customMobCmd = new CustomMobCommand(this, customMobService);
        RpgMobCommand rpgMobCmd = new RpgMobCommand(customMobService);
        WarpCommand warpCmd = new WarpCommand(this, warpManager);
        EconomyCommand ecoCmd = new EconomyCommand(this, economyService);
        MarketCommand marketCmd = new MarketCommand(this, marketManager, marketGui);
        MenuCommand menuCmd = new MenuCommand(this, menuManager);

        // Each setter receives the same object for both of its parameters.
        commandBinder.setClaimHandlers(claimCmd, claimCmd);
        commandBinder.setHomeHandlers(homeCmd, homeCmd);
        commandBinder.setPlotHandlers(plotCmd, plotCmd);
        commandBinder.setIslandHandlers(islandCmd, islandCmd);
        commandBinder.setCustomMobHandlers(customMobCmd, customMobCmd);
        commandBinder.setRpgMobHandlers(rpgMobCmd, rpgMobCmd);
        commandBinder.setWarpHandlers(warpCmd, warpCmd);
        commandBinder.setEconomyHandlers(ecoCmd, ecoCmd);
        commandBinder.setMarketHandlers(marketCmd, marketCmd);
        commandBinder.setBasicHandlers(basic, basic);
        commandBinder.setUtilityHandlers(utility, utility);
        commandBinder.setModerationHandlers(moderation, moderation);
        commandBinder.setSurvivalHandlers(survivalCmd, survivalCmd);
        commandBinder.setExtraHandlers(extraCmd, extraCmd);
        commandBinder.setAuthHandlers(authCmd, authCmd);
        commandBinder.setShengdianHandlers(shengdianCmd, shengdianCmd);
        commandBinder.setRpgHandlers(rpgCmd, rpgCmd);
        commandBinder.setDungeonHandlers(dungeonCmd, dungeonCmd);
        commandBinder.setMinigameHandlers(minigameCmd, minigameCmd);
        commandBinder.setPortalHandlers(portalCmd, portalCmd);
        commandBinder.setPermGroupHandlers(permCmd, permCmd);
        commandBinder.setAddonHandlers(addonCmd, addonCmd);
        // Called only after all handler setters above have run.
        commandBinder.bindDefaults();

        // Each alias is bound only if plugin.yml declares it, because getCommand returns null
        // otherwise. A new name added to one of these arrays also has to be declared in plugin.yml
        // before it takes effect.
        for (String name : new String[]{"is", "island", "空岛", "skyblock"}) {
            PluginCommand c = getCommand(name);
            if (c != null) { c.setExecutor(islandCmd); c.setTabCompleter(islandCmd); }
        }
        for (String name : new String[]{"cmob", "mmob", "自定义怪"}) {
            PluginCommand c = getCommand(name);
            if (c != null) { c.setExecutor(customMobCmd); c.setTabCompleter(customMobCmd); }
        }
        for (String name : new String[]{"rpgmob", "rpgmobs", "rpg怪"}) {
            PluginCommand c = getCommand(name);
            if (c != null) { c.setExecutor(rpgMobCmd); c.setTabCompleter(rpgMobCmd); }
        }
        for (String name : new String[]{"rpg", "stats", "class", "skill", "skills"}) {
            PluginCommand c = getCommand(name);
            if (c != null) { c.setExecutor(rpgCmd); c.setTabCompleter(rpgCmd); }
        }
        for (String name : new String[]{"dungeon", "md", "副本"}) {
            PluginCommand c = getCommand(name);
            if (c != null) { c.setExecutor(dungeonCmd); c.setTabCompleter(dungeonCmd); }
        }
        for (String name : new String[]{"mg", "minigame", "小游戏"}) {
            PluginCommand c = getCommand(name);
            if (c != null) { c.setExecutor(minigameCmd); c.setTabCompleter(minigameCmd); }
        }
        for (String name : new String[]{"portal", "cportal", "传送门"}) {
            PluginCommand c = getCommand(name);
            if (c != null) { c.setExecutor(portalCmd); c.setTabCompleter(portalCmd); }
        }
        for (String name : new String[]{"group", "pg", "权限组", "permgroup"}) {
            PluginCommand c = getCommand(name);
            if (c != null) { c.setExecutor(permCmd); c.setTabCompleter(permCmd); }
        }
        // One AddonCommands instance handles the labels for several addon services: block log,
        // player warps, backpack, holograms and quests.
        for (String name : new String[]{"co", "blocklog", "pwarp", "pw", "bp", "backpack",
            "holo", "quest"}) {
            PluginCommand c = getCommand(name);
            if (c != null) { c.setExecutor(addonCmd); c.setTabCompleter(addonCmd); }
        }
        for (String name : new String[]{"world", "wm", "世界管理"}) {
            PluginCommand c = getCommand(name);
            if (c != null) { c.setExecutor(worldManagerCommand); c.setTabCompleter(worldManagerCommand); }
        }
        // The item manager handles the clear and give style labels, including the non-ASCII
        // aliases.
        for (String name : new String[]{"clear", "ci", "clearinv", "give", "item",
            "给予", "物品", "清空背包"}) {
            PluginCommand c = getCommand(name);
            if (c != null) { c.setExecutor(itemManagerCommands); c.setTabCompleter(itemManagerCommands); }
        }
        for (String name : new String[]{"hud", "guiui", "专端"}) {
            PluginCommand c = getCommand(name);
            if (c != null) { c.setExecutor(hudCmd); c.setTabCompleter(hudCmd); }
        }

        // Loading is deferred by 60 ticks, which is three seconds at 20 ticks per second. The
        // lambda reads the field when it runs rather than when it is scheduled.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (fakeBotManager != null) fakeBotManager.load();
        }, 60L);

        // gmenu is bound directly here rather than through the CommandBinder.
        PluginCommand gmenu = getCommand("gmenu");
        if (gmenu != null) { gmenu.setExecutor(menuCmd); gmenu.setTabCompleter(menuCmd); }

        // Runs first after 20 ticks and then every 20 ticks, about once per second.
        // settings.decay-per-second is re-read on every run, default 1, so a config reload changes
        // the decay amount without a restart.
        Bukkit.getScheduler().runTaskTimer(this, () ->
            dataManager.decayAll(getConfig().getInt("settings.decay-per-second", 1)), 20L, 20L);

        // Starts the cloud client's tasks; reload() calls startTasks again.
        cloudClient.startTasks();
        // The bridge is started after the cloud tasks. It is also the first thing onDisable stops,
        // before any claim data is saved.
        claimPortalBridge = new ClaimPortalBridge(this);
        claimPortalBridge.start();

        // Both objects are constructed immediately, but their start-up work is deferred to the
        // tasks below.
        bedrockBridge = new BedrockBridgeService(this);
        geyserCompat = new GeyserCompat(this);
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (geyserCompat != null) {
                geyserCompat.refresh();
            }
        }, 60L);
        // After 100 ticks, the bedrock bridge is started only when there is no cloud client or the
        // client reports it is not enabled. With cloud linkage active, this start-up path is
        // skipped.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (cloudClient == null || !cloudClient.enabled()) {
                if (bedrockBridge != null) bedrockBridge.startIfEnabled();
            }
        }, 100L);
        // A second soft-dependency refresh 40 ticks after enable, following the first one at
        // construction time.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (softDepend != null) softDepend.refresh();
        }, 40L);
        getLogger().info("SelmeTix suite loaded | API模式: " + VersionApi.modeLabel()
            + " | " + ServerVersion.summary());
        getLogger().info("Core: " + AdminAccess.serverCore());
        MessageUtil.broadcastOps(this, "&aSelmeTix &7已加载（" + VersionApi.modeLabel() + "）。");
        // Scheduled as the last step of enable.
        PluginUpdateChecker.schedule(this);
    }
    @Override
    public void onDisable() {
        // Every call is null-guarded, so disabling after a partial enable still saves whatever was
        // created. The claim portal bridge is stopped before claimManager saves.
        if (claimPortalBridge != null) claimPortalBridge.stop();
        if (claimManager != null) claimManager.save();
        if (homeManager != null) homeManager.save();
        if (plotManager != null) plotManager.save();
        if (islandManager != null) islandManager.save();
        if (customMobService != null) customMobService.shutdown();
        if (warpManager != null) warpManager.save();
        if (marketManager != null) marketManager.save();
        if (chestLockManager != null) chestLockManager.save();
        if (jailManager != null) jailManager.save();
        if (chatFilter != null) chatFilter.saveMutes();
        if (rewardExtras != null) rewardExtras.save();
        if (adminSocial != null) adminSocial.save();
        if (rpgService != null) rpgService.shutdown();
        if (dungeonManager != null) dungeonManager.shutdown();
        if (minigameManager != null) minigameManager.shutdown();
        if (portalService != null) portalService.save();
        if (permissionGroupService != null) permissionGroupService.savePlayers();
        if (blockLogService != null) blockLogService.save();
        if (playerWarpService != null) playerWarpService.save();
        if (backpackService != null) backpackService.save();
        if (hologramService != null) hologramService.shutdown();
        if (dailyQuestService != null) dailyQuestService.save();
        if (tabListService != null) tabListService.shutdown();
        if (fakeBotManager != null) fakeBotManager.shutdown();
        if (bedrockBridge != null) bedrockBridge.stop();
        if (vacBridge != null) vacBridge.shutdown();
        // Any Throwable from the protocol layer is swallowed so the flush and clear below still
        // run.
        try { GProtocol.disable(); } catch (Throwable ignored) {}
        // Flushed synchronously, after all the save and shutdown calls above.
        if (cloudDataStore != null) cloudDataStore.flushSync();
        // Player data is cleared last.
        if (dataManager != null) dataManager.clear();
        getLogger().info("SelmeTix disabled.");
    }

    /** 启动时若 config.yml 无法解析，则备份并重建，保留可提取的授权码。 */
    private void repairBrokenConfig() {
        // A missing file means there is nothing to repair, so the method returns and
        // saveDefaultConfig's result stands.
        File cfg = new File(getDataFolder(), "config.yml");
        if (!cfg.isFile()) return;
        // The file is parsed into a throwaway YamlConfiguration purely as a validity test; the
        // parsed result is discarded. Catching Throwable means any failure at all, including a
        // parse error, leads to the rebuild path.
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(cfg);
        } catch (Throwable ex) {
            getLogger().warning("config.yml 无法解析: " + ex.getMessage());
            // Empty means no key was recovered, and the rebuilt default config is then left
            // untouched.
            String rescued = "";
            try {
                String raw = Files.readString(cfg.toPath());
                // Matches the first occurrence anywhere in the raw text, including in another
                // section. The pattern is license-key, optional spaces, a colon, an optional ASCII
                // quote, then letters, digits, underscore or hyphen. For example, license-key:
                // "AB-12" yields AB-12. A key written after a non-ASCII quote character does not
                // match at that spot, so nothing is rescued from it.
                Matcher m = Pattern
                    .compile("license-key\\s*:\\s*[\"']?([A-Za-z0-9_\\-]+)[\"']?")
                    .matcher(raw);
                if (m.find()) rescued = m.group(1).trim();
            } catch (Exception ignored) {
            }
            // Any read or regex failure above leaves rescued empty. The backup still goes ahead.
            try {
                // The millisecond timestamp suffix keeps each backup name distinct across repeated
                // repairs. REPLACE_EXISTING lets the move overwrite a file that already has the
                // same name.
                File bak = new File(getDataFolder(), "config.yml.broken." + System.currentTimeMillis());
                Files.move(cfg.toPath(), bak.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
                getLogger().warning("已备份损坏配置为 " + bak.getName() + " 并重新生成 config.yml");
                // The hint points at quoting, because a non-ASCII quote around the key is one
                // input the rescue pattern cannot read back.
                getLogger().warning("请确认使用英文引号: license-key: \"GAC-xxxx\"");
            } catch (Exception moveEx) {
                getLogger().severe("无法备份损坏的 config.yml: " + moveEx.getMessage());
                if (!cfg.delete()) {
                    getLogger().severe("请手动删除 plugins/SelmeTix/config.yml 后重启。");
                    return;
                }
            }
            // replace=true overwrites with the bundled default. reloadConfig then makes getConfig
            // reflect the new file instead of any previously cached content.
            saveResource("config.yml", true);
            reloadConfig();
            if (!rescued.isEmpty()) {
                // The rescued key is always written under cloud.license-key, wherever it was found
                // in the old file, and is persisted right away.
                getConfig().set("cloud.license-key", rescued);
                saveConfig();
                getLogger().info("已从损坏配置中恢复 license-key。");
            }
        }
    }

    /** 仅 license-key（对接密匙），无需配置 API 地址 */
    private void ensureCloudApiUrl() {
        boolean changed = false;
        // Removes any cloud.api-url entry, since the API base comes only from DEFAULT_CLOUD_API.
        if (getConfig().contains("cloud.api-url")) {
            getConfig().set("cloud.api-url", null);
            changed = true;
        }
        // Any non-blank key forces cloud.enabled to true. For example, a key of X with enabled:
        // false is rewritten to enabled: true. This happens on every enable and reload, so the
        // flag cannot stay false while a key is present.
        String key = getConfig().getString("cloud.license-key", "");
        boolean hasKey = key != null && !key.isBlank();
        if (hasKey && !getConfig().getBoolean("cloud.enabled", false)) {
            getConfig().set("cloud.enabled", true);
            changed = true;
        }
        // The file is saved only when something changed, so an unchanged config is not rewritten
        // on every start.
        if (changed) saveConfig();
        if (hasKey) {
            // Reports the result of the LicenseGuard.verify call made during onEnable. reload()
            // runs this method again without re-verifying, so the status logged then still
            // reflects the start-up check.
            if (LicenseGuard.isOk()) {
                getLogger().info("云面板：已对接");
            } else {
                getLogger().warning("云面板：授权已填但完整性校验未通过");
            }
        } else {
            getLogger().info("云面板：未对接（请填写 cloud.license-key）");
        }
    }

    public String cloudApiBase() {
        return DEFAULT_CLOUD_API;
    }

    /**
     * The config is reloaded from disk first, so every refresh below reads the new values.
     * ensureCloudApiUrl is re-applied next, so a present key still forces cloud.enabled. Only
     * checkManager is called without a null guard. Cloud tasks are restarted last.
     */
    public void reload() {
        reloadConfig();
        ensureCloudApiUrl();
        checkManager.reload();
        if (softDepend != null) softDepend.refresh();
        if (menuManager != null) menuManager.reload();
        if (commandBinder != null) commandBinder.rebindCustoms();
        if (clearLagService != null) clearLagService.restart();
        if (scoreboardService != null) scoreboardService.restart();
        if (autoRestartService != null) autoRestartService.restartScheduler();
        if (afkService != null) afkService.restart();
        if (fakeBotManager != null) fakeBotManager.restart();
        if (permissionGroupService != null) permissionGroupService.reloadGroupsFromConfig();
        if (worldEditLite != null) worldEditLite.reload();
        if (hudLayoutStore != null) hudLayoutStore.reload();
        if (bedrockBridge != null) bedrockBridge.restart();
        if (geyserCompat != null) geyserCompat.refresh();
        if (cloudClient != null) cloudClient.startTasks();
    }

    /** 云面板热同步模块后刷新调度 */
    public void onModulesHotSynced() {
        if (softDepend != null) softDepend.refresh();
        if (clearLagService != null) clearLagService.restart();
        if (scoreboardService != null) scoreboardService.restart();
        if (autoRestartService != null) autoRestartService.restartScheduler();
        if (afkService != null) afkService.restart();
        if (fakeBotManager != null) fakeBotManager.restart();
        if (permissionGroupService != null) permissionGroupService.reloadGroupsFromConfig();
        if (worldEditLite != null) worldEditLite.reload();
        if (hudLayoutStore != null) hudLayoutStore.reload();
        if (customMobService != null) customMobService.reload();
        if (bedrockBridge != null) bedrockBridge.restart();
        if (geyserCompat != null) geyserCompat.refresh();
        if (adminSocial != null) {
            adminSocial.syncMaintenanceFlag(
                getConfig().getBoolean("modules.maintenance.active", false));
        }
    }

    /**
     * The name is normalised before every check: trimmed, lowercased with the root locale, and
     * underscores turned into hyphens. For example, " Daily_Quest" becomes daily-quest. Null or
     * blank input returns false. A closed suite always wins. When softDepend is null,
     * modules.<name>.enabled decides, defaulting to true. Otherwise softDepend's answer is
     * returned as is, without this method reading that flag.
     */
    public boolean moduleActive(String module) {
        if (module == null || module.isBlank()) return false;
        String m = module.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        if (!suiteAllows(m)) return false;
        if (softDepend == null) return getConfig().getBoolean("modules." + m + ".enabled", true);
        return softDepend.isActive(m);
    }

    /**
     * 套件总开关：关闭时整组模块不运行（无论前置插件是否存在）。
     */
    private boolean suiteAllows(String module) {
        // RPG-suite modules follow modules.suites.rpg.enabled, defaulting to true.
        if (isRpgSuiteModule(module)) {
            return getConfig().getBoolean("modules.suites.rpg.enabled", true);
        }
        // The suite key wins when it is present. Otherwise modules.minigames.enabled is the
        // fallback. For example, with no suite key and modules.minigames.enabled set to false,
        // this returns false, so moduleActive("minigames") is false too. Every other module passes
        // this gate.
        if ("minigames".equals(module)) {
            return getConfig().getBoolean("modules.suites.minigames.enabled",
                getConfig().getBoolean("modules.minigames.enabled", true));
        }
        return true;
    }

    /**
     * Compared against the already normalised name, so callers' underscores become hyphens before
     * this runs. Only these ten exact strings count as part of the RPG suite.
     */
    private static boolean isRpgSuiteModule(String module) {
        switch (module) {
            case "rpg", "dungeons", "jobs", "clan", "marriage", "pet",
                 "title", "bounty", "leaderboard", "rpgmobs":
                return true;
            default:
                return false;
        }
    }

    /** 控制台 / 面板：说明模块未启用的原因 */
    public String moduleInactiveReason(String module) {
        // Checks run in the same order as moduleActive: suite gate, then soft-dependency
        // suppression, then the per-module config flag. The method does not verify that the module
        // really is inactive. Blank input is not rejected here, unlike in moduleActive.
        if (module == null) return "未启用";
        String m = module.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        if (!suiteAllows(m)) {
            if (isRpgSuiteModule(m)) return "RPG 玩法总开关已关闭（网站 RPG 分类）";
            if ("minigames".equals(m)) return "小游戏玩法总开关已关闭（网站小游戏分类）";
            return "玩法套件已关闭";
        }
        // If no taking-over plugin name is known, a generic taken-over message is returned
        // instead.
        if (softDepend != null && softDepend.isSuppressed(m)) {
            String by = softDepend.suppressedByPlugin(m);
            return by != null
                ? "已由 " + by + " 接管，本插件已自动让出" : "已由其它前置插件接管";
        }
        if (!getConfig().getBoolean("modules." + m + ".enabled", true)) {
            return "未在配置/网站中开启";
        }
        // The final fallback returns the same text as the null case.
        return "未启用";
    }

    /**
     * Returns null before onEnable has run.
     */
    public static SelmeTix get() { return instance; }
    public PlayerDataManager getDataManager() { return dataManager; }
    public CheckManager getCheckManager() { return checkManager; }
    public PunishmentManager getPunishmentManager() { return punishmentManager; }
    public CloudClient getCloudClient() { return cloudClient; }
    public GuardianUiAuthority getGuardianUiAuthority() { return guardianUiAuthority; }
    public CloudDataStore getCloudDataStore() { return cloudDataStore; }
    public ClaimManager getClaimManager() { return claimManager; }
    public ClaimPortalBridge getClaimPortalBridge() { return claimPortalBridge; }
    public AuthService getAuthService() { return authService; }
    public BedrockBridgeService getBedrockBridge() { return bedrockBridge; }
    public GeyserCompat getGeyserCompat() { return geyserCompat; }
    public HomeManager getHomeManager() { return homeManager; }
    public PlotManager getPlotManager() { return plotManager; }
    public IslandManager getIslandManager() { return islandManager; }
    public CustomMobService getCustomMobService() { return customMobService; }
    public WarpManager getWarpManager() { return warpManager; }
    public CommandBinder getCommandBinder() { return commandBinder; }
    public EconomyService getEconomyService() { return economyService; }
    public MarketManager getMarketManager() { return marketManager; }
    public MenuManager getMenuManager() { return menuManager; }
    public MenuGui getMenuGui() { return menuGui; }
    public ClearLagService getClearLagService() { return clearLagService; }
    public ChestLockManager getChestLockManager() { return chestLockManager; }
    public ScoreboardService getScoreboardService() { return scoreboardService; }
    public SoftDependBridge getSoftDepend() { return softDepend; }

    /**
     * Returns null whenever GProtocol is not enabled, for example after enable failed at start-up.
     * Callers must check for null.
     */
    public ProtocolManager getProtocolManager() {
        return GProtocol.isEnabled() ? GProtocol.getProtocolManager() : null;
    }
    public JailManager getJailManager() { return jailManager; }
    public ChatFilter getChatFilter() { return chatFilter; }
    public AutoRestartService getAutoRestartService() { return autoRestartService; }
    public AdminSocialExtras getAdminSocial() { return adminSocial; }
    public RpgService getRpgService() { return rpgService; }
    public DungeonManager getDungeonManager() { return dungeonManager; }
    public MinigameManager getMinigameManager() { return minigameManager; }
    public PortalService getPortalService() { return portalService; }
    public WorldEditLite getWorldEditLite() { return worldEditLite; }
    public HudBridge getHudBridge() { return hudBridge; }
    public VacBridge getVacBridge() { return vacBridge; }
    public HudLayoutStore getHudLayoutStore() { return hudLayoutStore; }
    public BackpackService getBackpackService() { return backpackService; }
    public DailyQuestService getDailyQuestService() { return dailyQuestService; }
    public ServerShop getServerShop() { return serverShop; }
    public BasicFeatures getBasicFeatures() { return basicFeatures; }
    public MarketGui getMarketGui() { return marketGui; }
    public PermissionGroupService getPermissionGroupService() { return permissionGroupService; }
    public CombatTagService getCombatTagService() { return combatTagService; }
    public TabListService getTabListService() { return tabListService; }
    public RewardExtras getRewardExtras() { return rewardExtras; }
    public FakeBotManager getFakeBotManager() { return fakeBotManager; }
    public HopperCounterService getHopperCounterService() { return hopperCounterService; }
}
