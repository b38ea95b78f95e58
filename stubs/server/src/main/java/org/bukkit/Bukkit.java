// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/** Stand-in for the Bukkit API type of the same name: static facade over the current {@link Server}. */
public final class Bukkit {
    /**
     * Each static method here forwards to this field, so any call before a server is set throws
     * NullPointerException. The setter overwrites it on every call, unlike Bukkit, whose setServer
     * throws UnsupportedOperationException once a server is already set.
     */
    private static volatile Server server;

    private Bukkit() { }

    public static Server getServer() { return server; }

    public static org.bukkit.scoreboard.ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }

    /** Stand-in runtime: the Server constructor makes itself the current server. */
    public static void setServer(Server s) { server = s; }

    public static String getName() { return server.getName(); }

    public static String getVersion() { return server.getVersion(); }

    public static String getBukkitVersion() { return server.getBukkitVersion(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static ServicesManager getServicesManager() { return server.getServicesManager(); }

    public static Messenger getMessenger() { return server.getMessenger(); }

    public static CommandMap getCommandMap() { return server.getCommandMap(); }

    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }

    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }

    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }

    public static int getMaxPlayers() { return server.getMaxPlayers(); }

    public static String getIp() { return server.getIp(); }

    public static String getMotd() { return server.getMotd(); }

    public static double[] getTPS() { return server.getTPS(); }

    public static double getAverageTickTime() { return server.getAverageTickTime(); }

    public static List<World> getWorlds() { return server.getWorlds(); }

    public static World getWorld(String name) { return server.getWorld(name); }

    public static World createWorld(WorldCreator creator) { return server.createWorld(creator); }

    public static boolean unloadWorld(World world, boolean save) { return server.unloadWorld(world, save); }

    public static File getWorldContainer() { return server.getWorldContainer(); }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return server.createInventory(owner, size, title); }

    public static BossBar createBossBar(String title, BarColor color, BarStyle style) { return server.createBossBar(title, color, style); }

    public static MapView createMap(World world) { return server.createMap(world); }

    public static MapView getMap(int id) { return server.getMap(id); }

    public static BlockData createBlockData(String data) { return server.createBlockData(data); }
}
