// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.player.*;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in for the Bukkit API type of the same name, holding the in-memory server's state (plug-ins, worlds, players, commands, scheduler). */
public class Server {
    private static final Logger LOG = Logger.getLogger("Server");
    private final File root;
    private final Properties properties = new Properties();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Messenger messenger = new Messenger();
    // A subclass, as a real server's command map is: a lookup of knownCommands on the runtime class fails here as there.
    private final SimpleCommandMap commandMap = new SimpleCommandMap() { };
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, OfflinePlayer> offline = new HashMap<>();
    private final Map<Integer, MapView> maps = new HashMap<>();
    private final long[] tickStarts = new long[100];
    private long ticks;
    private long tickNanos;
    private volatile boolean stopped;

    public Server(File root) {
        this.root = root.getAbsoluteFile();
        new File(this.root, "plugins").mkdirs();
        File props = new File(this.root, "server.properties");
        if (props.isFile()) {
            try (InputStream in = new FileInputStream(props)) {
                properties.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Cannot read " + props, e);
            }
        }
        Bukkit.setServer(this);
        registerStopping("minecraft", "stop", "minecraft.command.stop", "Stopping the server");
        // The server's own restart: with no restart script it stops the server, as stop does.
        registerStopping("bukkit", "restart", "bukkit.command.restart", "No restart script is set; stopping the server");
    }

    private void registerStopping(String prefix, String name, String permission, String message) {
        Command c = new Command(name) {
            @Override public boolean execute(CommandSender sender, String label, String[] args) {
                if (!testPermission(sender)) return true;
                sender.sendMessage(message);
                Server.this.stop();
                return true;
            }
        };
        c.setPermission(permission);
        commandMap.register(prefix, c);
    }

    // ---- stand-in runtime (contract members) ----

    /** Loads every plug-in jar or directory (holding plugin.yml) in root/plugins. */
    public void loadPlugins() {
        File[] files = new File(root, "plugins").listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            boolean candidate = f.isDirectory() ? new File(f, "plugin.yml").isFile() : f.getName().endsWith(".jar");
            if (!candidate) continue;
            try {
                loadPlugin(f);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Could not load '" + f + "' in folder 'plugins'", e);
            }
        }
    }

    /** Loads one plug-in jar or directory; its data folder is root/plugins/&lt;name&gt;. */
    public Plugin loadPlugin(File jarOrDir) throws Exception {
        Plugin p = standin.server.PluginLoader.load(this, jarOrDir, new File(root, "plugins"));
        pluginManager.addPlugin(p);
        p.getLogger().info("Loading " + p.getName() + " v" + p.getDescription().getVersion());
        return p;
    }

    public void enablePlugins() {
        getDefaultWorld();
        for (Plugin p : pluginManager.getPlugins()) pluginManager.enablePlugin(p);
    }

    /** Disables every plug-in (reverse load order) and stops the scheduler. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        Plugin[] ps = pluginManager.getPlugins();
        for (int i = ps.length - 1; i >= 0; i--) pluginManager.disablePlugin(ps[i]);
        scheduler.shutdown();
    }

    public boolean isStopped() { return stopped; }

    /** Runs n ticks on the calling thread. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            long start = System.nanoTime();
            synchronized (tickStarts) {
                tickStarts[(int) (ticks++ % tickStarts.length)] = start;
            }
            scheduler.tick();
            for (World w : getWorlds()) w.tick();
            for (Player p : getOnlinePlayers()) p.printHud();
            synchronized (tickStarts) {
                tickNanos = System.nanoTime() - start;
            }
        }
    }

    /** Adds the plug-in's plugin.yml commands to the command map (at enable, like Bukkit). */
    public void registerPluginCommands(Plugin plugin) {
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getCommands().entrySet()) {
            Map<String, Object> d = e.getValue();
            PluginCommand c = new PluginCommand(e.getKey(), plugin);
            if (d.get("description") != null) c.setDescription(d.get("description").toString());
            if (d.get("usage") != null) c.setUsage(d.get("usage").toString());
            if (d.get("permission") != null) c.setPermission(d.get("permission").toString());
            if (d.get("permission-message") != null) c.setPermissionMessage(d.get("permission-message").toString());
            Object aliases = d.get("aliases");
            if (aliases instanceof List<?> l) c.setAliases(l.stream().map(String::valueOf).toList());
            else if (aliases != null) c.setAliases(List.of(aliases.toString()));
            commandMap.register(plugin.getName(), c);
        }
    }

    public World getDefaultWorld() {
        synchronized (worlds) {
            if (worlds.isEmpty()) createWorld(new WorldCreator("world"));
            return worlds.values().iterator().next();
        }
    }

    public void addWorld(World world) {
        synchronized (worlds) {
            worlds.put(world.getName().toLowerCase(Locale.ROOT), world);
        }
        File dir = new File(root, world.getName());
        dir.mkdirs();
        // As a real server keeps a nether's terrain under DIM-1 and an end's under DIM1.
        if (world.getEnvironment() != World.Environment.NORMAL) new File(dir, world.getEnvironment() == World.Environment.NETHER ? "DIM-1" : "DIM1").mkdirs();
        try {
            new File(dir, "level.dat").createNewFile();
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Cannot create " + dir, e);
        }
    }

    /** A player connects where they last left, in a loaded world, else at spawn: PlayerLoginEvent (disallowed: refused, null), then PlayerJoinEvent and its message. */
    public Player join(String name, boolean op) {
        Player old = getPlayerExact(name);
        if (old != null) quit(old);
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Location at = offline.get(id) instanceof Player last && worlds.containsValue(last.getWorld())
                ? last.getLocation() : getDefaultWorld().getSpawnLocation();
        World w = at.getWorld();
        Player p = new Player(name, id, at);
        p.setOp(op);
        PlayerLoginEvent login = new PlayerLoginEvent(p);
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            System.out.println(name + " was refused: " + strip(login.getKickMessage()));
            return null;
        }
        synchronized (players) {
            players.put(id, p);
            offline.put(id, p);
        }
        w.addEntity(p);
        PlayerJoinEvent join = new PlayerJoinEvent(p, "§e" + name + " joined the game");
        pluginManager.callEvent(join);
        if (join.getJoinMessage() != null && !join.getJoinMessage().isEmpty()) broadcastMessage(join.getJoinMessage());
        return p;
    }

    /** A player disconnects: an open inventory is closed, PlayerQuitEvent, removed from the server and its world. */
    public void quit(Player p) {
        synchronized (players) {
            if (!players.containsKey(p.getUniqueId())) return;
        }
        standin.server.Actions.close(p);
        PlayerQuitEvent q = new PlayerQuitEvent(p, "§e" + p.getName() + " left the game");
        pluginManager.callEvent(q);
        synchronized (players) {
            players.remove(p.getUniqueId());
        }
        p.getWorld().removeEntity(p);
        if (q.getQuitMessage() != null && !q.getQuitMessage().isEmpty()) broadcastMessage(q.getQuitMessage());
    }

    /** A chat line from a player: "/..." is a command (PlayerCommandPreprocessEvent first), anything else chat. */
    public void chat(Player p, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, text);
            pluginManager.callEvent(e);
            if (!e.isCancelled()) dispatchCommand(e.getPlayer(), e.getMessage().substring(1));
            return;
        }
        // The event runs on the calling thread with async false, while a real server fires a
        // player's chat off the main thread with async true.
        AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(false, p, text, new LinkedHashSet<>(getOnlinePlayers()));
        pluginManager.callEvent(e);
        if (e.isCancelled()) return;
        String line = String.format(e.getFormat(), e.getPlayer().getDisplayName(), e.getMessage());
        for (Player r : e.getRecipients()) r.sendMessage(line);
        System.out.println(strip(line));
    }

    static String strip(String s) { return s == null ? null : s.replaceAll("[§&][0-9a-fk-orxA-FK-ORX]", ""); }

    // ---- Bukkit members ----

    public String getName() { return "Standin"; }

    private final org.bukkit.scoreboard.ScoreboardManager scoreboards = new org.bukkit.scoreboard.ScoreboardManager();

    public org.bukkit.scoreboard.ScoreboardManager getScoreboardManager() { return scoreboards; }

    /**
     * This is fixed text, while Bukkit reports the version of the server that is actually running.
     */
    public String getVersion() { return "standin-1.0 (MC: 1.21.4)"; }

    public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public ServicesManager getServicesManager() { return servicesManager; }

    public Messenger getMessenger() { return messenger; }

    public CommandMap getCommandMap() { return commandMap; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public PluginCommand getPluginCommand(String name) { return commandMap.getCommand(name) instanceof PluginCommand c ? c : null; }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        try {
            if (commandMap.dispatch(sender, commandLine)) return true;
        } catch (CommandException ex) {
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            LOG.log(Level.SEVERE, "Exception while " + sender.getName() + " executed '/" + commandLine + "'", ex);
            return false;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            // This is a snapshot, so joins and quits after the call do not show in it, while
            // Bukkit hands out a live unmodifiable view.
            return List.copyOf(players.values());
        }
    }

    public Player getPlayer(UUID id) {
        synchronized (players) {
            return players.get(id);
        }
    }

    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        synchronized (players) {
            OfflinePlayer p = offline.get(id);
            return p != null ? p : new Unknown(id, null);
        }
    }

    /** A player who never joined this server. */
    private record Unknown(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override public boolean isOnline() { return false; }
        @Override public Player getPlayer() { return null; }
        @Override public boolean hasPlayedBefore() { return false; }
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        synchronized (players) {
            for (OfflinePlayer p : offline.values()) if (name.equalsIgnoreCase(p.getName())) return p;
        }
        return new Unknown(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    public int broadcastMessage(String message) {
        Collection<? extends Player> online = getOnlinePlayers();
        for (Player p : online) p.sendMessage(message);
        System.out.println(strip(message));
        return online.size();
    }

    public int getMaxPlayers() { return Integer.parseInt(properties.getProperty("max-players", "20").trim()); }

    public String getIp() { return properties.getProperty("server-ip", ""); }

    public String getMotd() { return properties.getProperty("motd", "A Minecraft Server"); }

    /** Ticks per second over the last (up to 100) ticks, capped at 20, for the 1, 5 and 15 minute slots. */
    public double[] getTPS() {
        double tps = 20.0;
        synchronized (tickStarts) {
            int n = (int) Math.min(ticks, tickStarts.length);
            if (n >= 2) {
                long newest = tickStarts[(int) ((ticks - 1) % tickStarts.length)];
                long oldest = tickStarts[(int) ((ticks - n) % tickStarts.length)];
                if (newest > oldest) tps = Math.min(20.0, (n - 1) * 1e9 / (newest - oldest));
            }
        }
        return new double[]{tps, tps, tps};
    }

    /** Duration of the last tick in milliseconds. */
    public double getAverageTickTime() {
        synchronized (tickStarts) {
            return tickNanos / 1e6;
        }
    }

    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    public World getWorld(String name) {
        synchronized (worlds) {
            return worlds.get(name.toLowerCase(Locale.ROOT));
        }
    }

    public World createWorld(WorldCreator creator) { return creator.createWorld(); }

    /**
     * The save flag is ignored and nothing is written, while Bukkit saves the world first when
     * save is true.
     */
    public boolean unloadWorld(World world, boolean save) {
        synchronized (worlds) {
            if (world == null || worlds.isEmpty() || worlds.values().iterator().next() == world) return false;
            if (!world.getPlayers().isEmpty()) return false;
            return worlds.remove(world.getName().toLowerCase(Locale.ROOT)) != null;
        }
    }

    public File getWorldContainer() { return root; }

    public Inventory createInventory(InventoryHolder owner, int size, String title) { return new Inventory(owner, size, title); }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) { return new BossBar(title, color, style); }

    public MapView createMap(World world) {
        synchronized (maps) {
            MapView v = new MapView(maps.size(), world);
            maps.put(v.getId(), v);
            return v;
        }
    }

    public MapView getMap(int id) {
        synchronized (maps) {
            return maps.get(id);
        }
    }

    public BlockData createBlockData(String data) { return BlockData.parse(data); }
}
