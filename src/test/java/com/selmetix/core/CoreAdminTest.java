/*
 * Tests the plugin start: the config file is written and every command listed in plugin.yml has an
 * executor of its own. It also tests the /selmetix admin sub-commands (vl, reset, exempt, module,
 * reload), and checks that a module reports the competing plugin it yields to.
 */
package com.selmetix.core;

import com.selmetix.Harness;
import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/** The start binds the commands; /selmetix sub-commands; a yielded module says why. */
class CoreAdminTest {

    /**
     * Same join-time back-dating as AntiCheatTest.ready, but without the teleport, and the op flag
     * is passed in.
     */
    static Player ready(Harness h, String name, boolean op) {
        Player p = h.join(name, op);
        h.plugin.getDataManager().get(p.getUniqueId()).setJoinTime(System.currentTimeMillis() - 5000);
        return p;
    }

    @Test
    void startWritesConfigAndBindsCommands() throws Exception {
        try (Harness h = Harness.start()) {
            assertTrue(h.plugin.isEnabled());
            assertTrue(new File(h.dir, "plugins/SelmeTix/config.yml").isFile());
            // Reads plugin.yml from the test classpath to get the full command list.
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(new InputStreamReader(
                    CoreAdminTest.class.getResourceAsStream("/plugin.yml"), StandardCharsets.UTF_8));
            Set<String> names = yml.getConfigurationSection("commands").getKeys(false);
            // Guards against a failed read: an empty section would make the check below pass
            // trivially.
            assertTrue(names.size() > 100, "plugin.yml read: " + names.size());
            List<String> unbound = names.stream().filter(n -> {
                PluginCommand c = h.plugin.getCommand(n);
                // Bukkit's PluginCommand returns its owning plugin when no executor is set, so an
                // executor equal to the plugin means the command was never bound.
                return c == null || c.getPlugin() != h.plugin || c.getExecutor() == h.plugin;
            }).toList();
            assertEquals(List.of(), unbound, "commands with no executor of the plug-in");
        }
    }

    @Test
    void adminSubCommands() throws Exception {
        try (Harness h = Harness.start("checks.speed.enabled", true, "modules.homes.enabled", false)) {
            Player a = h.join("Alex", true);
            Player b = ready(h, "Bob", false);
            // Bob has no op, so the admin command is refused.
            assertTrue(h.run(b, "/selmetix reset Bob").contains("没有权限"));
            double x = b.getLocation().getX();
            // A 5-block step along x is set back by Speed, which gives Bob his 1 VL.
            Actions.move(b, x + 5, -60, 0.5, null);
            assertEquals(x, b.getLocation().getX());
            String vl = h.run(a, "/selmetix vl Bob");
            assertTrue(vl.contains("总 VL: 1") && vl.contains("Speed"), vl);
            h.run(a, "/selmetix reset Bob");
            assertTrue(h.run(a, "/selmetix vl Bob").contains("总 VL: 0"));
            // Exempting Bob lets the identical 5-block move stand.
            h.run(a, "/selmetix exempt Bob on");
            Actions.move(b, x + 5, -60, 0.5, null);
            assertEquals(x + 5, b.getLocation().getX());
            // homes is off in the config for this test, and the reply must say so.
            assertTrue(h.run(a, "/selmetix module homes").contains("未在配置"));
            assertTrue(h.run(a, "/selmetix reload").contains("重载"));
            assertTrue(h.run(a, "/selmetix vl Nobody").contains("不在线"));
        }
    }

    @Test
    void yieldedModuleReportsTheCompetitor() throws Exception {
        try (Harness h = Harness.start()) {
            boolean[] on = {true};
            // Registers a fake enabled plugin named Essentials. The array lets the anonymous class
            // read a flag the test changes.
            Bukkit.getPluginManager().addPlugin(new Plugin() {
                public String getName() { return "Essentials"; }
                public boolean isEnabled() { return on[0]; }
                public Logger getLogger() { return Logger.getLogger("Essentials"); }
                public PluginDescriptionFile getDescription() { return null; }
                public void onEnable() { }
                public void onDisable() { }
            });
            Player a = h.join("Alex", true);
            assertTrue(h.run(a, "/selmetix module homes").contains("运行中"));
            // The module still reports as running until 40 ticks have passed, after which it
            // reports Essentials as the reason.
            h.tick(40);
            String out = h.run(a, "/selmetix module homes");
            on[0] = false;
            assertTrue(out.contains("Essentials"), out);
        }
    }
}
