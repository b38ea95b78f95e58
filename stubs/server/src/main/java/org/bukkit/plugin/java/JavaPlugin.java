// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.*;

/** Stand-in for the Bukkit API type of the same name: base class of a plug-in's main class; the stand-in loader sets it up via {@link #instantiate}. */
public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
    private static final ThreadLocal<Object[]> PENDING = new ThreadLocal<>();
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    protected JavaPlugin() {
        Object[] p = PENDING.get();
        // The plug-in can only be built through instantiate on the same thread, which supplies
        // these values. Bukkit instead requires the class to have been loaded by its
        // PluginClassLoader.
        if (p == null) throw new IllegalStateException("JavaPlugin must be created by the server's plug-in loader");
        server = (Server) p[0];
        description = (PluginDescriptionFile) p[1];
        dataFolder = (File) p[2];
        classLoader = (ClassLoader) p[3];
        logger = Logger.getLogger("plugin." + description.getName() + "@" + System.identityHashCode(this));
        // Records go only to standard output through the handler below, prefixed with the level
        // and plug-in name, rather than up to the server's logger as with Bukkit's PluginLogger.
        logger.setUseParentHandlers(false);
        String prefix = "[" + description.getName() + "] ";
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                String msg = r.getParameters() == null ? r.getMessage() : java.text.MessageFormat.format(r.getMessage(), r.getParameters());
                synchronized (System.out) {
                    System.out.println("[" + r.getLevel().getName() + "] " + prefix + msg);
                    if (r.getThrown() != null) r.getThrown().printStackTrace(System.out);
                }
            }
            @Override public void flush() { System.out.flush(); }
            @Override public void close() { }
        });
    }

    /** Stand-in runtime: creates the main class with server, description, data folder and class loader in place. */
    public static JavaPlugin instantiate(Class<? extends JavaPlugin> main, Server server, PluginDescriptionFile desc, File dataFolder, ClassLoader loader)
            throws ReflectiveOperationException {
        PENDING.set(new Object[]{server, desc, dataFolder, loader});
        try {
            return main.getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    /** Stand-in runtime: called by the plug-in manager around onEnable/onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public void onEnable() { }

    @Override public void onDisable() { }

    @Override public final boolean isEnabled() { return enabled; }

    @Override public final String getName() { return description.getName(); }

    @Override public final PluginDescriptionFile getDescription() { return description; }

    @Override public final Logger getLogger() { return logger; }

    public final Server getServer() { return server; }

    public final File getDataFolder() { return dataFolder; }

    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(java.util.Locale.ROOT);
        PluginCommand c = server.getPluginCommand(alias);
        if (c == null || c.getPlugin() != this) c = server.getPluginCommand(getName().toLowerCase(java.util.Locale.ROOT) + ":" + alias);
        return c != null && c.getPlugin() == this ? c : null;
    }

    public InputStream getResource(String filename) {
        URL url = classLoader instanceof URLClassLoader u ? u.findResource(filename) : null;
        if (url == null) url = classLoader.getResource(filename);
        if (url == null) return null;
        try {
            var conn = url.openConnection();
            conn.setUseCaches(false);
            return conn.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        resourcePath = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream def = getResource("config.yml")) {
            if (def != null) c.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(def, StandardCharsets.UTF_8)));
        } catch (IOException ignored) {
        }
        config = c;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + new File(dataFolder, "config.yml"), e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    @Override public String toString() { return description.getName() + " v" + description.getVersion(); }
}
