// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.*;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in for the Bukkit API type of the same name: YAML via SnakeYAML (maps in lists stay maps; serialize()-able objects tagged "=="). */
public class YamlConfiguration extends FileConfiguration {
    private static final String TYPE_KEY = "==";

    private static Yaml yaml() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        d.setWidth(Integer.MAX_VALUE);
        d.setAllowUnicode(true);
        LoaderOptions l = new LoaderOptions();
        l.setMaxAliasesForCollections(Integer.MAX_VALUE);
        l.setCodePointLimit(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(l), new Representer(d), d, l);
    }

    @Override
    public String saveToString() {
        Object tree = toPlain(this);
        String out = yaml().dump(tree);
        return out.equals("{}\n") ? "" : out;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Could not parse YAML: " + e.getMessage(), e);
        }
        if (loaded != null && !(loaded instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.", null);
        map.clear();
        if (loaded != null) fill(this, (Map<?, ?>) loaded);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(file);
        } catch (java.io.FileNotFoundException ignored) {
        } catch (Exception e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(reader);
        } catch (Exception e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return c;
    }

    private static void fill(ConfigurationSection sec, Map<?, ?> m) {
        for (Map.Entry<?, ?> e : m.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> child && !child.containsKey(TYPE_KEY)) fill(sec.createSection(key), child);
            else sec.set(key, fromPlain(e.getValue()));
        }
    }

    private static Object fromPlain(Object o) {
        if (o instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), fromPlain(e.getValue()));
            Object type = out.get(TYPE_KEY);
            if (type == null) return out;
            try {
                // Only a public static deserialize(Map) on the class named by the tag is tried;
                // Bukkit's ConfigurationSerialization also resolves registered aliases and falls
                // back to valueOf(Map) or a constructor taking the Map.
                Class<?> c = Class.forName(type.toString(), true, YamlConfiguration.class.getClassLoader());
                return c.getMethod("deserialize", Map.class).invoke(null, out);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot deserialize " + type, e);
            }
        }
        if (o instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            for (Object x : l) out.add(fromPlain(x));
            return out;
        }
        return o;
    }

    private static Object toPlain(Object o) {
        if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean) return o;
        if (o instanceof ConfigurationSection s) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String k : s.getKeys(false)) out.put(k, toPlain(s.get(k, null)));
            return out;
        }
        if (o instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), toPlain(e.getValue()));
            return out;
        }
        if (o instanceof Collection<?> c) {
            List<Object> out = new ArrayList<>();
            for (Object x : c) out.add(toPlain(x));
            return out;
        }
        if (o instanceof Enum<?> e) return e.name();
        try {
            // Any object with a public serialize() returning a Map is tagged with its class name;
            // Bukkit does this only for ConfigurationSerializable types and uses the
            // @SerializableAs alias where one is declared.
            Method ser = o.getClass().getMethod("serialize");
            if (Map.class.isAssignableFrom(ser.getReturnType())) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put(TYPE_KEY, o.getClass().getName());
                for (Map.Entry<?, ?> e : ((Map<?, ?>) ser.invoke(o)).entrySet()) out.put(String.valueOf(e.getKey()), toPlain(e.getValue()));
                return out;
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return o.toString();
    }
}
