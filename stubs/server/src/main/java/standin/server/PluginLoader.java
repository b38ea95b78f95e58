// Stand-in server runtime (stubs/): not a Minecraft server, it only keeps the state the plug-in uses.
package standin.server;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

/** Stand-in server runtime: loads a plug-in from a jar or a directory holding plugin.yml (own URLClassLoader, app loader as parent). */
public final class PluginLoader {
    private PluginLoader() { }

    public static Plugin load(Server server, File jarOrDir, File pluginsDir) throws Exception {
        PluginDescriptionFile desc;
        if (jarOrDir.isDirectory()) {
            try (InputStream in = new FileInputStream(new File(jarOrDir, "plugin.yml"))) {
                desc = new PluginDescriptionFile(in);
            }
        } else {
            try (JarFile jar = new JarFile(jarOrDir)) {
                var entry = jar.getEntry("plugin.yml");
                if (entry == null) throw new IllegalArgumentException(jarOrDir + " has no plugin.yml");
                try (InputStream in = jar.getInputStream(entry)) {
                    desc = new PluginDescriptionFile(in);
                }
            }
        }
        // Each plug-in gets its own loader whose only parent is the runtime's loader, so plug-ins
        // cannot load one another's classes, unlike Bukkit, which shares classes between plug-in
        // loaders.
        URLClassLoader loader = new URLClassLoader(desc.getName(), new URL[]{jarOrDir.toURI().toURL()}, Server.class.getClassLoader());
        Class<? extends JavaPlugin> main = Class.forName(desc.getMain(), true, loader).asSubclass(JavaPlugin.class);
        return JavaPlugin.instantiate(main, server, desc, new File(pluginsDir, desc.getName()), loader);
    }
}
