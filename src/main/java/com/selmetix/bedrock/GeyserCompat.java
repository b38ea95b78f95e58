/*
 * Detects the Geyser and Floodgate plugins by name through the Bukkit plugin manager, without
 * compile-time Geyser types. It caches the results in two volatile Boolean fields that stay null
 * until refresh runs, either directly or lazily on the first hasGeyser or hasFloodgate call.
 * isBedrock tries the Floodgate API through reflection, then a leading-dot name check, then the
 * bridge's session registry, and the first match wins.
 */
package com.selmetix.bedrock;

import com.selmetix.SelmeTix;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * 软依赖的 Geyser / Floodgate 检测。无需编译依赖 Geyser 类型。
 */
public final class GeyserCompat {

    private final SelmeTix plugin;
    /**
     * null means not checked yet, and refresh always sets both fields together.
     */
    private volatile Boolean floodgate;
    private volatile Boolean geyser;

    public GeyserCompat(SelmeTix plugin) {
        this.plugin = plugin;
    }

    public void refresh() {
        // Each plugin counts under either spelling, but only when it is enabled.
        this.geyser = present("Geyser-Spigot") || present("Geyser");
        this.floodgate = present("floodgate") || present("Floodgate");
        Logger log = plugin.getLogger();
        // Boolean.TRUE.equals also accepts null, and nothing is logged when neither plugin is
        // found.
        if (Boolean.TRUE.equals(geyser) && Boolean.TRUE.equals(floodgate)) {
            log.info("[基岩] 已对接 Geyser + Floodgate");
        } else if (Boolean.TRUE.equals(geyser)) {
            log.info("[基岩] 已检测到 Geyser（建议同时安装 Floodgate）");
        } else if (Boolean.TRUE.equals(floodgate)) {
            log.info("[基岩] 已检测到 Floodgate（请确认 Geyser 已安装）");
        }
    }

    public boolean hasGeyser() {
        // A lazy refresh also updates the other field and writes its log line.
        if (geyser == null) refresh();
        return Boolean.TRUE.equals(geyser);
    }

    public boolean hasFloodgate() {
        if (floodgate == null) refresh();
        return Boolean.TRUE.equals(floodgate);
    }

    /**
     * 检测玩家是否为基岩版。
     * 检测顺序：
     * <ol>
     *   <li>Floodgate API（{@link #isFloodgatePlayer}）。</li>
     *   <li>玩家名以 {@code .} 开头。</li>
     *   <li>本地虚拟会话注册表。</li>
     * </ol>
     */
    public boolean isBedrock(Player player) {
        if (player == null) return false;
        // 1. Floodgate API
        if (isFloodgatePlayer(player.getUniqueId())) return true;
        // 2. 玩家名前缀 "."
        String name = player.getName();
        if (name != null && name.startsWith(".")) return true;
        // 3. 本地虚拟会话
        if (plugin.getBedrockBridge() != null && plugin.getBedrockBridge().registry() != null
                && plugin.getBedrockBridge().registry().isBedrock(player)) {
            return true;
        }
        return false;
    }

    /** 通过 Floodgate API 检测玩家是否为基岩版，无则返回 false。 */
    public boolean isFloodgatePlayer(UUID uuid) {
        if (uuid == null || !hasFloodgate()) return false;
        try {
            // The API is looked up by reflection on every call, and any failure, including a
            // missing class, gives false.
            Class<?> apiCl = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            Object api = apiCl.getMethod("getInstance").invoke(null);
            Method m = api.getClass().getMethod("isFloodgatePlayer", UUID.class);
            Object r = m.invoke(api, uuid);
            // A result that is not a Boolean counts as false.
            return r instanceof Boolean && (Boolean) r;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean present(String name) {
        Plugin p = Bukkit.getPluginManager().getPlugin(name);
        // A plugin that is installed but disabled counts as absent.
        return p != null && p.isEnabled();
    }
}
