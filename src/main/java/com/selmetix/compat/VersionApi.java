package com.selmetix.compat;

import com.selmetix.util.ServerVersion;

import java.util.logging.Logger;

import org.bukkit.Color;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * 跨版本 API 封装：缺少的 API 一律降级，任何方法都不抛异常。
 */
public final class VersionApi {

    /** DUST（1.20.5+）或旧名 REDSTONE；都没有时为 null，粒子不显示。 */
    private static volatile Particle dust;
    /** MAX_HEALTH（1.21.2+）或旧名 GENERIC_MAX_HEALTH。 */
    private static volatile Attribute maxHealthAttr;

    private VersionApi() {}

    /** 启动时探测一次可用 API 并记录日志。 */
    public static void bootstrap(Logger log) {
        dust = particle("DUST", "REDSTONE");
        maxHealthAttr = attribute("MAX_HEALTH", "GENERIC_MAX_HEALTH");
        if (log != null) {
            log.info("[VersionApi] " + modeLabel() + " | 粒子: " + (dust == null ? "无" : dust.name())
                    + " | 最大生命属性: " + (maxHealthAttr == null ? "无" : "有"));
        }
    }

    /** 版本层级名（V13/V16/V20/V21）。 */
    public static String modeLabel() {
        return ServerVersion.apiTierName();
    }

    /** 延迟（毫秒）；不支持时为 0。 */
    public static int ping(Player p) {
        try {
            return p.getPing();
        } catch (Throwable t) {
            return 0;
        }
    }

    /** 只给该玩家看的一粒彩色粉尘。 */
    public static void spawnDust(Player player, double x, double y, double z) {
        Particle p = dust;
        if (p == null) return;
        try {
            player.spawnParticle(p, x, y, z, 1, new Particle.DustOptions(Color.RED, 1.0f));
        } catch (Throwable ignored) {
        }
    }

    /** 最大生命值；取不到时为 20。 */
    public static double maxHealth(Player p) {
        try {
            AttributeInstance a = maxHealthAttr == null ? null : p.getAttribute(maxHealthAttr);
            return a != null ? a.getValue() : 20.0;
        } catch (Throwable t) {
            return 20.0;
        }
    }

    public static void showPlayer(Plugin plugin, Player viewer, Player target) {
        try {
            viewer.showPlayer(plugin, target);
        } catch (NoSuchMethodError e) {
            try { viewer.showPlayer(target); } catch (Throwable ignored) { }
        } catch (Throwable ignored) {
        }
    }

    public static void hidePlayer(Plugin plugin, Player viewer, Player target) {
        try {
            viewer.hidePlayer(plugin, target);
        } catch (NoSuchMethodError e) {
            try { viewer.hidePlayer(target); } catch (Throwable ignored) { }
        } catch (Throwable ignored) {
        }
    }

    private static Particle particle(String... names) {
        for (String n : names) {
            try {
                return Particle.valueOf(n);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static Attribute attribute(String... names) {
        for (String n : names) {
            try {
                return Attribute.valueOf(n);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }
}
