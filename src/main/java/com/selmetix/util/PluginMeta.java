/*
 * Reads the plugin version, trying getPluginMeta().getVersion() by reflection and falling back to
 * the description file.
 */
package com.selmetix.util;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin version via getPluginMeta, falling back to the plugin description.
 */
public final class PluginMeta {

    private PluginMeta() {
    }

    public static String version(JavaPlugin plugin) {
        try {
            // A missing method, any thrown error or a null version all fall through to
            // getDescription; "unknown" is returned only if that also throws.
            Object meta = plugin.getClass().getMethod("getPluginMeta").invoke(plugin);
            Object ver = meta.getClass().getMethod("getVersion").invoke(meta);
            if (ver != null) {
                return ver.toString();
            }
        } catch (Throwable ignored) {
        }
        try {
            return plugin.getDescription().getVersion();
        } catch (Throwable ignored) {
            return "unknown";
        }
    }
}
