// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.plugin;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import java.io.InputStream;
import java.util.*;

/** Stand-in for the Bukkit API type of the same name: the contents of a plugin.yml (name, main, version, commands, permission defaults). */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream in) {
        Object o = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        if (!(o instanceof Map<?, ?> m)) throw new IllegalArgumentException("plugin.yml is not a map");
        // Any name is accepted here, and a missing key throws IllegalArgumentException. Bukkit
        // throws InvalidDescriptionException and also rejects names with characters other than
        // letters, digits, space, underscore, dot and hyphen.
        name = req(m, "name");
        main = req(m, "main");
        // A missing version becomes the text "null" in this stub, whereas Bukkit rejects a
        // plugin.yml that has no version.
        version = String.valueOf(m.get("version"));
        if (m.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<String, Object> c = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> v) for (Map.Entry<?, ?> f : v.entrySet()) c.put(String.valueOf(f.getKey()), f.getValue());
                commands.put(String.valueOf(e.getKey()), c);
            }
        }
        if (m.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> e : perms.entrySet()) {
                Object d = e.getValue() instanceof Map<?, ?> v ? v.get("default") : null;
                if (d != null) permissionDefaults.put(String.valueOf(e.getKey()).toLowerCase(Locale.ROOT), String.valueOf(d).toLowerCase(Locale.ROOT));
            }
        }
    }

    private static String req(Map<?, ?> m, String key) {
        Object v = m.get(key);
        if (v == null) throw new IllegalArgumentException("plugin.yml has no " + key);
        return v.toString();
    }

    public String getName() { return name; }

    public String getMain() { return main; }

    public String getVersion() { return version; }

    public Map<String, Map<String, Object>> getCommands() { return commands; }

    /** Declared permission node to its default: true, false, op or not op. */
    public Map<String, String> getPermissionDefaults() { return permissionDefaults; }
}
