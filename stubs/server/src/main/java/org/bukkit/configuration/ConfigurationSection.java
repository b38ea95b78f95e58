// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.configuration;

import java.util.*;

/** Stand-in for the Bukkit API type of the same name: a MemorySection-like tree of values addressed by dotted paths, with defaults. */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection parent;
    private final String path;

    protected ConfigurationSection() { this.parent = null; this.path = ""; }

    protected ConfigurationSection(ConfigurationSection parent, String key) {
        this.parent = parent;
        this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    ConfigurationSection root() { return parent == null ? this : parent.root(); }

    /** Defaults of the root (only a root configuration has them). */
    protected ConfigurationSection rootDefaults() { return null; }

    private Object defaultFor(String rel) {
        ConfigurationSection d = root().rootDefaults();
        return d == null ? null : d.get(path.isEmpty() ? rel : path + "." + rel);
    }

    /**
     * Only keys stored in this tree are listed, never those of the defaults; Bukkit's
     * MemorySection adds the default keys when the root's options().copyDefaults() is on, which
     * this stub does not model.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        collectKeys(out, "", deep);
        return out;
    }

    private void collectKeys(Set<String> out, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) s.collectKeys(out, prefix + e.getKey() + ".", true);
        }
    }

    public boolean contains(String path) { return get(path) != null; }

    public Object get(String path) { return get(path, defaultFor(path)); }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        ConfigurationSection sec = this;
        int i;
        String rest = path;
        while ((i = rest.indexOf('.')) >= 0) {
            Object child = sec.map.get(rest.substring(0, i));
            if (!(child instanceof ConfigurationSection cs)) return def;
            sec = cs;
            rest = rest.substring(i + 1);
        }
        Object v = sec.map.get(rest);
        return v == null ? def : v;
    }

    public void set(String path, Object value) {
        ConfigurationSection sec = this;
        int i;
        String rest = path;
        while ((i = rest.indexOf('.')) >= 0) {
            String key = rest.substring(0, i);
            Object child = sec.map.get(key);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) return;
                child = new ConfigurationSection(sec, key);
                sec.map.put(key, child);
            }
            sec = (ConfigurationSection) child;
            rest = rest.substring(i + 1);
        }
        if (value == null) sec.map.remove(rest); else sec.map.put(rest, value);
    }

    public ConfigurationSection createSection(String path) {
        int i = path.lastIndexOf('.');
        ConfigurationSection sec = this;
        if (i >= 0) {
            Object p = get(path.substring(0, i), null);
            sec = p instanceof ConfigurationSection cs ? cs : createSection(path.substring(0, i));
        }
        String key = path.substring(i + 1);
        ConfigurationSection created = new ConfigurationSection(sec, key);
        sec.map.put(key, created);
        return created;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection cs ? cs : null;
        return defaultFor(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    public String getString(String path) { return getString(path, defaultFor(path) == null ? null : defaultFor(path).toString()); }

    public String getString(String path, String def) {
        Object v = get(path, def);
        return v != null ? v.toString() : def;
    }

    public int getInt(String path) { return getInt(path, defaultFor(path) instanceof Number n ? n.intValue() : 0); }

    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

    public long getLong(String path) { return getLong(path, defaultFor(path) instanceof Number n ? n.longValue() : 0L); }

    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }

    public double getDouble(String path) { return getDouble(path, defaultFor(path) instanceof Number n ? n.doubleValue() : 0.0); }

    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }

    public boolean getBoolean(String path) { return getBoolean(path, defaultFor(path) instanceof Boolean b && b); }

    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    public List<?> getList(String path) { return getList(path, defaultFor(path) instanceof List<?> l ? l : null); }

    public List<?> getList(String path, List<?> def) { return get(path, def) instanceof List<?> l ? l : def; }

    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> out = new ArrayList<>();
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        }
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<?> list = getList(path);
        List<Integer> out = new ArrayList<>();
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof Number n) out.add(n.intValue());
            else if (o instanceof Character c) out.add((int) c);
            else if (o instanceof String str) {
                try {
                    out.add(Integer.valueOf(str));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return out;
    }

    public List<Boolean> getBooleanList(String path) {
        List<?> list = getList(path);
        List<Boolean> out = new ArrayList<>();
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof Boolean b) out.add(b);
            else if ("true".equals(o) || "false".equals(o)) out.add(Boolean.valueOf((String) o));
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<?> list = getList(path);
        List<Map<?, ?>> out = new ArrayList<>();
        if (list == null) return out;
        for (Object o : list) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    public org.bukkit.inventory.ItemStack getItemStack(String path) {
        return get(path) instanceof org.bukkit.inventory.ItemStack is ? is : null;
    }
}
