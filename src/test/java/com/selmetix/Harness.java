/*
 * Runs a server in-process for tests, loads the plug-in from the classes directory, and offers
 * helpers to join players, send chat or commands, read what players were shown and advance ticks.
 * The static block starts one PanelServer for the whole JVM and points the plug-in at it through
 * system properties. These are set before any Harness builds a server. Each start gets a new
 * temporary folder, and restart reuses that folder, so files the plug-in wrote survive it.
 */
package com.selmetix;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import standin.panel.PanelServer;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Test harness: boots the stand-in server in-process and loads the plug-in from its built classes (a directory
 * holding plugin.yml) through the same loader the start uses, with the panel stand-in on loopback.
 */
public final class Harness implements AutoCloseable {
    /** Build id the panel stand-in reports from its version endpoint. */
    public static final String PANEL_BUILD = "1.0.0-r20991231z";
    public static final PanelServer PANEL;

    static {
        try {
            // Port 0 lets the system pick a free port, and port() reports the one it picked.
            PANEL = new PanelServer(0, PANEL_BUILD);
            PANEL.start();
        } catch (Exception e) {
            // A failed panel start makes class initialisation fail, so no test can use Harness.
            throw new IllegalStateException(e);
        }
        System.setProperty("selmetix.api", "http://127.0.0.1:" + PANEL.port());
        // A test-only shared secret, so that signed requests reach the panel stand-in (and are refused there).
        System.setProperty("selmetix.app-secret", "test-only-secret");
    }

    public final File dir;
    public final Server server;
    public final SelmeTix plugin;

    private Harness(File dir) throws Exception {
        this.dir = dir;
        this.server = new Server(dir);
        server.loadPlugin(new File("classes"));
        server.enablePlugins();
        // Read only after enablePlugins, once the plug-in has started.
        this.plugin = SelmeTix.get();
    }

    /** A fresh server; each pair is a config path and the value written into config.yml before the plug-in starts. */
    public static Harness start(Object... settings) throws Exception {
        File dir = Files.createTempDirectory("selmetix-test").toFile();
        // With no settings, no config.yml is written here. Settings must come in path and value
        // pairs: an odd count throws ArrayIndexOutOfBoundsException, and a path that is not a
        // String throws ClassCastException.
        if (settings.length > 0) {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(new InputStreamReader(
                    Harness.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
            for (int i = 0; i < settings.length; i += 2) cfg.set((String) settings[i], settings[i + 1]);
            File data = new File(dir, "plugins/SelmeTix");
            data.mkdirs();
            cfg.save(new File(data, "config.yml"));
        }
        return new Harness(dir);
    }

    /** Stops this server and starts a new one on the same folder, as a server restart does. */
    public Harness restart() throws Exception {
        server.stop();
        return new Harness(dir);
    }

    public Player join(String name, boolean op) {
        return server.join(name, op);
    }

    /** The player types a line: chat, or a command when it starts with "/". Returns what the player was shown. */
    public String run(Player p, String line) {
        // Clearing first means the result holds only the replies to this line.
        p.received().clear();
        server.chat(p, line);
        return shown(p);
    }

    /** Everything the player was shown so far, colour codes removed. */
    public static String shown(Player p) {
        List<String> lines = p.received();
        // "§6Hi &aall" becomes "Hi all"; codes that start with & are stripped as well, so a
        // literal "&a" in text is lost too.
        return lines.stream().map(s -> s.replaceAll("[§&][0-9a-fk-orA-FK-OR]", "")).collect(Collectors.joining("\n"));
    }

    /** How many items of that material the inventory holds. */
    public static int count(org.bukkit.inventory.Inventory inv, org.bukkit.Material m) {
        int n = 0;
        // Empty slots are null and are skipped, and the amounts of matching stacks are summed
        // across all slots.
        for (org.bukkit.inventory.ItemStack it : inv.getContents()) if (it != null && it.getType() == m) n += it.getAmount();
        return n;
    }

    public void tick(int n) {
        server.tick(n);
    }

    @Override
    public void close() {
        server.stop();
    }
}
