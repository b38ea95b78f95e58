/*
 * Connects groups of bundled commands to their handlers and lets the server config give them extra
 * names at runtime. Each group has a key array, plus an executor and a completer stored through
 * its setter. bindDefaults attaches these to the plugin's declared commands and then calls
 * rebindCustoms. rebindCustoms removes the names it registered last time and reads
 * modules.commands.<key> for each key. For every non-blank value that differs from its key and
 * whose group has an executor, it registers a dynamic command that forwards to that group's
 * handlers with the key as label. Handlers must be set before bindDefaults, and a later handler
 * change reaches the aliases only after another rebindCustoms.
 */
package com.selmetix.command;

import com.selmetix.SelmeTix;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.command.TabCompleter;

/**
 * 将 Bukkit 子命令绑定到执行器/补全器，并按 {@code modules.commands.*}
 * 重绑定自定义别名——包括在运行期改别名后的热切换
 * （动态 {@link CommandMap} 重新注册）。
 */
public final class CommandBinder {

    /**
     * Each array lists one group's keys. A key serves both as the name of a bundled command looked
     * up with plugin.getCommand and as a config key under modules.commands. executorFor and tabFor
     * match keys by exact, case-sensitive equality.
     */
    public static final String[] CLAIM_KEYS = {"claim","abandonclaim","claims","claimblocks","trust","untrust","accesstrust","containertrust"};
    public static final String[] HOME_KEYS = {"sethome","home","homes","delhome"};
    public static final String[] PLOT_KEYS = {"plot","p"};
    public static final String[] ISLAND_KEYS = {"is","island","空岛","skyblock"};
    public static final String[] CUSTOMMOB_KEYS = {"cmob","mmob","自定义怪"};
    public static final String[] RPGMOB_KEYS = {"rpgmob","rpgmobs","rpg怪"};
    public static final String[] WARP_KEYS = {"warp","setwarp","delwarp","spawn"};
    public static final String[] ECO_KEYS = {"balance","bal","money","pay","eco"};
    public static final String[] MARKET_KEYS = {"market","ah","交易所"};
    public static final String[] BASIC_KEYS = {"tpa","tpahere","tpaccept","tpdeny","tpyes","tpno","back","rtp","tpr","wild","signin","sign","qd","签到","kit","msg","tell","m","r","reply","sell","recycle","回收","suicide","fly","hat","broadcast","bc"};
    public static final String[] UTILITY_KEYS = {"clearlag","lagg","cl","清理","lock","上锁","unlock","解锁","heal","feed","eat","repair","fix","trash","disposal","垃圾箱","workbench","wb","craft","enderchest","ec","末影箱","god","vanish","v","隐身","invsee","endersee","ecsee","near","day","night","sun","rain","time","weather"};
    public static final String[] MODERATION_KEYS = {"setjail","jail","关押","unjail","释放","mute","禁言","unmute","解禁","restart","autorestart","重启"};
    public static final String[] SURVIVAL_KEYS = {"trade","jy","交易"};
    public static final String[] EXTRA_KEYS = {"shop","store","商店","sit","坐下","lay","躺下","playtime","在线时长","top","baltop","排行榜","mail","邮箱","crate","抽奖","lottery","vote","投票","hb","redpacket","红包","maintenance","维护","job","jobs","职业","clan","公会","guild","marry","结婚","pet","宠物","title","称号","bounty","悬赏","boost","双倍"};
    public static final String[] AUTH_KEYS = {"register","reg","注册","login","l","登录","changepass","cp","改密","logout","登出"};
    public static final String[] SHENGDIAN_KEYS = {"bot","fakeplayer","假人","counter","hoppercounter","漏斗计数","shengdian","生电"};
    public static final String[] RPG_KEYS = {"rpg","stats","stat","属性","class","转职","skill","skills","加点"};
    public static final String[] DUNGEON_KEYS = {"dungeon","md","副本"};
    public static final String[] ADDON_KEYS = {"co","coreprotect","方块记录","blocklog","pwarp","pw","玩家地标","bp","backpack","背包","holo","hologram","全息","quest","daily","每日任务"};
    public static final String[] MINIGAME_KEYS = {"mg","minigame","小游戏"};
    public static final String[] PORTAL_KEYS = {"portal","cportal","传送门"};
    public static final String[] PERM_GROUP_KEYS = {"group","pg","权限组","permgroup"};

    /**
     * The plugin is the source of bundled commands, config values and the logger.
     */
    private final SelmeTix plugin;
    /**
     * Every alias registered by the last rebind is recorded in "selmetix:"-prefixed
     * lower-case form, and in plain form when it got the plain label. unregisterDynamics clears the list.
     */
    private final List<String> dynamicNames = new ArrayList<>();

    /**
     * Each group keeps one executor and one completer. They are read at bind time, so a null
     * executor means that group is skipped by both bindDefaults and rebindCustoms.
     */
    private CommandExecutor claimExecutor; private TabCompleter claimTab;
    private CommandExecutor homeExecutor; private TabCompleter homeTab;
    private CommandExecutor plotExecutor; private TabCompleter plotTab;
    private CommandExecutor islandExecutor; private TabCompleter islandTab;
    private CommandExecutor customMobExecutor; private TabCompleter customMobTab;
    private CommandExecutor rpgMobExecutor; private TabCompleter rpgMobTab;
    private CommandExecutor warpExecutor; private TabCompleter warpTab;
    private CommandExecutor ecoExecutor; private TabCompleter ecoTab;
    private CommandExecutor marketExecutor; private TabCompleter marketTab;
    private CommandExecutor basicExecutor; private TabCompleter basicTab;
    private CommandExecutor utilityExecutor; private TabCompleter utilityTab;
    private CommandExecutor moderationExecutor; private TabCompleter moderationTab;
    private CommandExecutor survivalExecutor; private TabCompleter survivalTab;
    private CommandExecutor extraExecutor; private TabCompleter extraTab;
    private CommandExecutor authExecutor; private TabCompleter authTab;
    private CommandExecutor shengdianExecutor; private TabCompleter shengdianTab;
    private CommandExecutor rpgExecutor; private TabCompleter rpgTab;
    private CommandExecutor dungeonExecutor; private TabCompleter dungeonTab;
    private CommandExecutor addonExecutor; private TabCompleter addonTab;
    private CommandExecutor minigameExecutor; private TabCompleter minigameTab;
    private CommandExecutor portalExecutor; private TabCompleter portalTab;
    private CommandExecutor permGroupExecutor; private TabCompleter permGroupTab;

    public CommandBinder(SelmeTix plugin) { this.plugin = plugin; }

    /**
     * 设置领地子命令的执行器 + 补全器。
     * {@link #bindDefaults()} 与 {@link #rebindCustoms()} 使用它们。
     */
    public void setClaimHandlers(CommandExecutor exec, TabCompleter tab) {
        this.claimExecutor = exec; this.claimTab = tab;
    }

    /**
     * Each setter replaces the group's pair. A null completer leaves the bundled command's
     * existing completer in place, and custom aliases of that group then complete to an empty
     * list.
     */
    public void setHomeHandlers(CommandExecutor exec, TabCompleter tab) { this.homeExecutor = exec; this.homeTab = tab; }
    public void setPlotHandlers(CommandExecutor exec, TabCompleter tab) { this.plotExecutor = exec; this.plotTab = tab; }
    public void setIslandHandlers(CommandExecutor exec, TabCompleter tab) { this.islandExecutor = exec; this.islandTab = tab; }
    public void setCustomMobHandlers(CommandExecutor exec, TabCompleter tab) { this.customMobExecutor = exec; this.customMobTab = tab; }
    public void setRpgMobHandlers(CommandExecutor exec, TabCompleter tab) { this.rpgMobExecutor = exec; this.rpgMobTab = tab; }
    public void setWarpHandlers(CommandExecutor exec, TabCompleter tab) { this.warpExecutor = exec; this.warpTab = tab; }
    public void setEconomyHandlers(CommandExecutor exec, TabCompleter tab) { this.ecoExecutor = exec; this.ecoTab = tab; }
    public void setMarketHandlers(CommandExecutor exec, TabCompleter tab) { this.marketExecutor = exec; this.marketTab = tab; }
    public void setBasicHandlers(CommandExecutor exec, TabCompleter tab) { this.basicExecutor = exec; this.basicTab = tab; }
    public void setUtilityHandlers(CommandExecutor exec, TabCompleter tab) { this.utilityExecutor = exec; this.utilityTab = tab; }
    public void setModerationHandlers(CommandExecutor exec, TabCompleter tab) { this.moderationExecutor = exec; this.moderationTab = tab; }
    public void setSurvivalHandlers(CommandExecutor exec, TabCompleter tab) { this.survivalExecutor = exec; this.survivalTab = tab; }
    public void setExtraHandlers(CommandExecutor exec, TabCompleter tab) { this.extraExecutor = exec; this.extraTab = tab; }
    public void setAuthHandlers(CommandExecutor exec, TabCompleter tab) { this.authExecutor = exec; this.authTab = tab; }
    public void setShengdianHandlers(CommandExecutor exec, TabCompleter tab) { this.shengdianExecutor = exec; this.shengdianTab = tab; }
    public void setRpgHandlers(CommandExecutor exec, TabCompleter tab) { this.rpgExecutor = exec; this.rpgTab = tab; }
    public void setDungeonHandlers(CommandExecutor exec, TabCompleter tab) { this.dungeonExecutor = exec; this.dungeonTab = tab; }
    public void setAddonHandlers(CommandExecutor exec, TabCompleter tab) { this.addonExecutor = exec; this.addonTab = tab; }
    public void setMinigameHandlers(CommandExecutor exec, TabCompleter tab) { this.minigameExecutor = exec; this.minigameTab = tab; }
    public void setPortalHandlers(CommandExecutor exec, TabCompleter tab) { this.portalExecutor = exec; this.portalTab = tab; }
    public void setPermGroupHandlers(CommandExecutor exec, TabCompleter tab) { this.permGroupExecutor = exec; this.permGroupTab = tab; }

    /** 绑定捆绑命令及其在 {@code modules.commands.*} 下的自定义别名。 */
    public void bindDefaults() {
        // Groups are bound in array order. A key with no declared command or no executor is
        // silently skipped by bindPluginCommand.
        for (String k : CLAIM_KEYS) bindPluginCommand(k, claimExecutor, claimTab);
        bindPluginCommand("claimslist", claimExecutor, claimTab); // 无别名
        for (String k : HOME_KEYS) bindPluginCommand(k, homeExecutor, homeTab);
        for (String k : PLOT_KEYS) bindPluginCommand(k, plotExecutor, plotTab);
        for (String k : ISLAND_KEYS) bindPluginCommand(k, islandExecutor, islandTab);
        for (String k : CUSTOMMOB_KEYS) bindPluginCommand(k, customMobExecutor, customMobTab);
        for (String k : RPGMOB_KEYS) bindPluginCommand(k, rpgMobExecutor, rpgMobTab);
        for (String k : WARP_KEYS) bindPluginCommand(k, warpExecutor, warpTab);
        for (String k : ECO_KEYS) bindPluginCommand(k, ecoExecutor, ecoTab);
        for (String k : MARKET_KEYS) bindPluginCommand(k, marketExecutor, marketTab);
        for (String k : BASIC_KEYS) bindPluginCommand(k, basicExecutor, basicTab);
        for (String k : UTILITY_KEYS) bindPluginCommand(k, utilityExecutor, utilityTab);
        for (String k : MODERATION_KEYS) bindPluginCommand(k, moderationExecutor, moderationTab);
        for (String k : SURVIVAL_KEYS) bindPluginCommand(k, survivalExecutor, survivalTab);
        for (String k : EXTRA_KEYS) bindPluginCommand(k, extraExecutor, extraTab);
        for (String k : AUTH_KEYS) bindPluginCommand(k, authExecutor, authTab);
        for (String k : SHENGDIAN_KEYS) bindPluginCommand(k, shengdianExecutor, shengdianTab);
        for (String k : RPG_KEYS) bindPluginCommand(k, rpgExecutor, rpgTab);
        for (String k : DUNGEON_KEYS) bindPluginCommand(k, dungeonExecutor, dungeonTab);
        for (String k : ADDON_KEYS) bindPluginCommand(k, addonExecutor, addonTab);
        for (String k : MINIGAME_KEYS) bindPluginCommand(k, minigameExecutor, minigameTab);
        for (String k : PORTAL_KEYS) bindPluginCommand(k, portalExecutor, portalTab);
        for (String k : PERM_GROUP_KEYS) bindPluginCommand(k, permGroupExecutor, permGroupTab);
        // Aliases are registered only after the bundled commands have their executors. The aliases
        // pass those bundled command objects to the handlers.
        rebindCustoms();
    }

    /**
     * 绑定一个插件命令——跳过 null 命令/执行器。
     */
    private void bindPluginCommand(String name, CommandExecutor exec, TabCompleter tab) {
        // getCommand gives null for a name the plugin has not declared, which is why the null
        // check below is needed.
        PluginCommand cmd = plugin.getCommand(name);
        if (cmd == null || exec == null) return;
        cmd.setExecutor(exec);
        // Without a completer the command keeps whatever tab completion it already had.
        if (tab != null) cmd.setTabCompleter(tab);
    }

    /**
     * 按当前配置的别名重新注册动态命令。
     * 每次更改别名都可以热切换，无需重启。
     */
    public synchronized void rebindCustoms() {
        // Clearing first lets renames and removals take effect. If the home alias changes from
        // "casa" to "haus", the old "casa" entries are removed here before "haus" is registered.
        unregisterDynamics();
        CommandMap map = commandMap();
        // Without a command map no alias can be registered. commandMap has already logged a
        // warning in that case.
        if (map == null) return;
        Map<String, String> aliases = readAliases();
        for (Map.Entry<String, String> e : aliases.entrySet()) {
            String logical = e.getKey();
            String custom = e.getValue();
            // An unset key falls back to its own name and is skipped, and so is a value like
            // "HOME" for logical "home", because the comparison ignores case.
            if (custom == null || custom.isBlank() || custom.equalsIgnoreCase(logical)) continue;
            CommandExecutor executor = executorFor(logical);
            // 自定义别名沿用逻辑名对应的补全器，并以逻辑名作为标签调用
            final TabCompleter tab = tabFor(logical);
            // The completer was looked up before this check, but without an executor the alias is
            // never created.
            if (executor == null) continue;
            // Handlers that choose by command.getName() get the bundled command of the logical
            // name, not this alias command.
            final PluginCommand bundled = plugin.getCommand(logical);
            // The anonymous command captures executor, tab, bundled and logical as they are at
            // this rebind. The label handed on is always the logical key, so /casa reaches the
            // home executor with label "home" and not "casa".
            Command dyn = new Command(custom) {
                @Override public boolean execute(CommandSender sender, String commandLabel, String[] args) {
                    return executor.onCommand(sender, bundled != null ? bundled : this, logical, args);
                }
                @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                    // Returning empty lists rather than null keeps the command map's completion
                    // code from receiving null.
                    if (tab == null) return List.of();
                    List<String> out = tab.onTabComplete(sender, bundled != null ? bundled : this, logical, args);
                    return out == null ? List.of() : out;
                }
            };
            // Description and usage show only the logical key and the alias text.
            dyn.setDescription("SelmeTix custom: " + logical);
            dyn.setUsage("/" + custom);
            // Registering under the "selmetix" prefix also gives each alias a
            // "selmetix:<alias>" form. That is why the prefixed spelling, and the plain one when
            // it was free, are recorded below for removal.
            boolean plainRegistered = map.register("selmetix", dyn);
            // register returns false when another command already holds the plain label. In that
            // case only the prefixed form exists, so only that form is recorded. Lower-casing with
            // Locale.ROOT keeps the recorded spelling independent of the server's default locale.
            if (plainRegistered) dynamicNames.add(custom.toLowerCase(Locale.ROOT));
            dynamicNames.add("selmetix:" + custom.toLowerCase(Locale.ROOT));
        }
        // This line is logged on every completed rebind, even when no alias was registered.
        plugin.getLogger().info("Custom commands rebound.");
    }

    /**
     * Returns the executor for a logical key by testing the groups in a fixed order, and the first
     * array that contains the key wins. CLAIM_KEYS is not tested, so claim keys fall through to
     * the final return. For example, "tpa" is found in BASIC_KEYS and gets basicExecutor, while
     * "trust" matches no tested array and gets claimExecutor, as does any unknown key.
     */
    private CommandExecutor executorFor(String logical) {
        if (contains(HOME_KEYS, logical)) return homeExecutor;
        if (contains(PLOT_KEYS, logical)) return plotExecutor;
        if (contains(ISLAND_KEYS, logical)) return islandExecutor;
        if (contains(CUSTOMMOB_KEYS, logical)) return customMobExecutor;
        if (contains(RPGMOB_KEYS, logical)) return rpgMobExecutor;
        if (contains(WARP_KEYS, logical)) return warpExecutor;
        if (contains(ECO_KEYS, logical)) return ecoExecutor;
        if (contains(MARKET_KEYS, logical)) return marketExecutor;
        if (contains(BASIC_KEYS, logical)) return basicExecutor;
        if (contains(UTILITY_KEYS, logical)) return utilityExecutor;
        if (contains(MODERATION_KEYS, logical)) return moderationExecutor;
        if (contains(SURVIVAL_KEYS, logical)) return survivalExecutor;
        if (contains(EXTRA_KEYS, logical)) return extraExecutor;
        if (contains(AUTH_KEYS, logical)) return authExecutor;
        if (contains(SHENGDIAN_KEYS, logical)) return shengdianExecutor;
        if (contains(RPG_KEYS, logical)) return rpgExecutor;
        if (contains(DUNGEON_KEYS, logical)) return dungeonExecutor;
        if (contains(ADDON_KEYS, logical)) return addonExecutor;
        if (contains(MINIGAME_KEYS, logical)) return minigameExecutor;
        if (contains(PORTAL_KEYS, logical)) return portalExecutor;
        if (contains(PERM_GROUP_KEYS, logical)) return permGroupExecutor;
        return claimExecutor;
    }

    /** 返回逻辑名对应的补全器，未匹配时回退到领地补全器。 */
    private TabCompleter tabFor(String logical) {
        // The order of checks mirrors executorFor, so an alias always receives an executor and a
        // completer from the same group. Keep both chains in step when adding a group.
        if (contains(HOME_KEYS, logical)) return homeTab;
        if (contains(PLOT_KEYS, logical)) return plotTab;
        if (contains(ISLAND_KEYS, logical)) return islandTab;
        if (contains(CUSTOMMOB_KEYS, logical)) return customMobTab;
        if (contains(RPGMOB_KEYS, logical)) return rpgMobTab;
        if (contains(WARP_KEYS, logical)) return warpTab;
        if (contains(ECO_KEYS, logical)) return ecoTab;
        if (contains(MARKET_KEYS, logical)) return marketTab;
        if (contains(BASIC_KEYS, logical)) return basicTab;
        if (contains(UTILITY_KEYS, logical)) return utilityTab;
        if (contains(MODERATION_KEYS, logical)) return moderationTab;
        if (contains(SURVIVAL_KEYS, logical)) return survivalTab;
        if (contains(EXTRA_KEYS, logical)) return extraTab;
        if (contains(AUTH_KEYS, logical)) return authTab;
        if (contains(SHENGDIAN_KEYS, logical)) return shengdianTab;
        if (contains(RPG_KEYS, logical)) return rpgTab;
        if (contains(DUNGEON_KEYS, logical)) return dungeonTab;
        if (contains(ADDON_KEYS, logical)) return addonTab;
        if (contains(MINIGAME_KEYS, logical)) return minigameTab;
        if (contains(PORTAL_KEYS, logical)) return portalTab;
        if (contains(PERM_GROUP_KEYS, logical)) return permGroupTab;
        return claimTab;
    }

    /**
     * Performs a linear, case-sensitive scan. A null key returns false because equals(null) is
     * false for every element.
     */
    private static boolean contains(String[] arr, String key) {
        for (String a : arr) if (a.equals(key)) return true;
        return false;
    }

    /**
     * Builds a map from each key to its configured alias, defaulting to the key itself when the
     * path is absent. The LinkedHashMap keeps array order, so aliases are registered group by
     * group in that order.
     */
    private Map<String, String> readAliases() {
        Map<String, String> out = new LinkedHashMap<>();
        // A key that appeared in an earlier loop would be overwritten by a later put, leaving one
        // entry per key.
        for (String k : CLAIM_KEYS) out.put(k, plugin.getConfig().getString("modules.commands." + k, k));
        for (String k : HOME_KEYS) out.put(k, plugin.getConfig().getString("modules.commands." + k, k));
        for (String k : PLOT_KEYS) out.put(k, plugin.getConfig().getString("modules.commands." + k, k));
        for (String k : ISLAND_KEYS) out.put(k, plugin.getConfig().getString("modules.commands." + k, k));
        for (String k : CUSTOMMOB_KEYS) out.put(k, plugin.getConfig().getString("modules.commands." + k, k));
        for (String k : RPGMOB_KEYS) out.put(k, plugin.getConfig().getString("modules.commands." + k, k));
        for (String k : WARP_KEYS) out.put(k, plugin.getConfig().getString("modules.commands." + k, k));
        for (String k : ECO_KEYS) out.put(k, plugin.getConfig().getString("modules.commands." + k, k));
        for (String k : MARKET_KEYS) out.put(k, plugin.getConfig().getString("modules.commands." + k, k));
        for (String k : BASIC_KEYS) out.put(k, plugin.getConfig().getString("modules.commands." + k, k));
        for (String k : UTILITY_KEYS) out.put(k, plugin.getConfig().getString("modules.commands." + k, k));
        for (String k : MODERATION_KEYS) out.put(k, plugin.getConfig().getString("modules.commands." + k, k));
        for (String k : SURVIVAL_KEYS) out.put(k, plugin.getConfig().getString("modules.commands." + k, k));
        for (String k : EXTRA_KEYS) out.put(k, plugin.getConfig().getString("modules.commands." + k, k));
        for (String k : AUTH_KEYS) out.put(k, plugin.getConfig().getString("modules.commands." + k, k));
        for (String k : SHENGDIAN_KEYS) out.put(k, plugin.getConfig().getString("modules.commands." + k, k));
        for (String k : RPG_KEYS) out.put(k, plugin.getConfig().getString("modules.commands." + k, k));
        for (String k : DUNGEON_KEYS) out.put(k, plugin.getConfig().getString("modules.commands." + k, k));
        return out;
    }

    /**
     * Removes every recorded name from the server's command table, then forgets them. It is called
     * only from rebindCustoms, so it runs under that method's lock.
     */
    private void unregisterDynamics() {
        // On the first rebind nothing has been recorded, so no reflection is attempted.
        if (dynamicNames.isEmpty()) return;
        try {
            CommandMap map = commandMap();
            if (map == null) return;
            // The command table is read by reflection from the "knownCommands" field that
            // SimpleCommandMap declares. Any failure here is logged at FINE and the recorded names
            // are still cleared.
            Field f = SimpleCommandMap.class.getDeclaredField("knownCommands");
            // The field is private, so access must be opened before it can be read.
            f.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Command> known = (Map<String, Command>) f.get(map);
            // Only the recorded names are removed, both plain and "selmetix:"-prefixed. Commands
            // from other sources that share a label are not touched unless their exact key is
            // recorded.
            for (String k : dynamicNames) known.remove(k);
        } catch (Exception ex) {
            plugin.getLogger().fine("unregister custom cmds: " + ex.getMessage());
        }
        // Clearing here prevents the next rebind from trying to remove the same names again.
        dynamicNames.clear();
    }

    /**
     * Returns the server's command map, or null after logging a warning when neither lookup works.
     */
    private CommandMap commandMap() {
        try {
            // Catching Throwable instead of Exception also covers errors such as
            // NoSuchMethodError, which a server whose API lacks this method would raise.
            return Bukkit.getCommandMap();
        } catch (Throwable t) {
            try {
                // getDeclaredField searches only the server's own runtime class, not its
                // superclasses, for a field named "commandMap".
                Field f = Bukkit.getServer().getClass().getDeclaredField("commandMap");
                f.setAccessible(true);
                return (CommandMap) f.get(Bukkit.getServer());
            } catch (Exception ex) {
                plugin.getLogger().warning("无法获取 CommandMap，自定义指令未生效");
                // Callers treat null as "no aliases this time": rebindCustoms returns early and
                // unregisterDynamics skips the removal.
                return null;
            }
        }
    }
}
