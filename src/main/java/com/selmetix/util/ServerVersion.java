/*
 * Reads the server's Bukkit version string, server name and Java system properties once, when the
 * class is first used, and keeps the results in static finals. The static initializer parses
 * major, minor and patch numbers and calls detectCore to pick a core id and label. The accessors
 * and helpers (atLeast, isLegacy, summary, apiTierName) only read those stored values and never
 * recompute them.
 */
package com.selmetix.util;

import org.bukkit.Bukkit;

/**
 * 服务端/版本识别。
 *
 * <p>提供统一的核心识别与"是否达到某版本"判断。</p>
 */
public final class ServerVersion {

    private static final int MAJOR;
    private static final int MINOR;
    private static final int PATCH;
    private static final String RAW;
    private static final String CORE_ID;
    private static final String CORE_LABEL;
    private static final String JAVA_VERSION;
    private static final String JAVA_VENDOR;

    static {
        String ver = Bukkit.getBukkitVersion(); // e.g. 1.21.4-R0.1-SNAPSHOT
        // A null version string becomes "0.0", which parses to major 0 and minor 0, replacing the
        // default major of 1.
        RAW = ver == null ? "0.0" : ver;
        // These defaults hold for any part that is missing. If a part fails to parse, the parts
        // parsed before it are kept. Example: "1.21.4-R0.1-SNAPSHOT" is cut to "1.21.4" and gives
        // 1, 21, 4.
        int maj = 1, min = 0, pat = 0;
        try {
            String num = RAW.split("-")[0];
            String[] p = num.split("\\.");
            // Non-digits are stripped from each part, so "4pre" gives 4. A part with no digits
            // becomes "", parseInt throws, and the catch below leaves the remaining parts at their
            // defaults.
            if (p.length >= 1) maj = Integer.parseInt(p[0].replaceAll("\\D", ""));
            if (p.length >= 2) min = Integer.parseInt(p[1].replaceAll("\\D", ""));
            if (p.length >= 3) pat = Integer.parseInt(p[2].replaceAll("\\D", ""));
        } catch (Exception ignored) { }
        MAJOR = maj; MINOR = min; PATCH = pat;
        String[] core = detectCore();
        CORE_ID = core[0];
        CORE_LABEL = core[1];
        // The specification version (such as "17") is preferred, then the full java.version, then
        // "?".
        String jv = System.getProperty("java.specification.version", System.getProperty("java.version", "?"));
        JAVA_VERSION = jv == null ? "?" : jv;
        String vendor = System.getProperty("java.vendor", "");
        JAVA_VENDOR = vendor == null ? "" : vendor;
    }

    private ServerVersion() {}

    /** 通过类特征 + 服务端/版本字符串识别核心。返回 {id, label}。 */
    private static String[] detectCore() {
        String name = safe(Bukkit.getName());
        String version = safe(Bukkit.getVersion());
        String combined = (name + " " + version).toLowerCase();

        // The first matching branch wins, so more specific forks are tested before paper, spigot
        // and bukkit, whose names or marker classes they may also carry.
        if (hasClass("io.papermc.paper.threadedregions.RegionizedServer") || combined.contains("folia")) {
            return new String[]{"folia", "Folia"};
        }
        if (combined.contains("purpur") || hasClass("org.purpurmc.purpur.PurpurConfig")) {
            return new String[]{"purpur", "Purpur"};
        }
        if (combined.contains("pufferfish")) return new String[]{"pufferfish", "Pufferfish"};
        if (combined.contains("leaves")) return new String[]{"leaves", "Leaves"};
        if (combined.contains("paper") || hasClass("com.destroystokyo.paper.PaperConfig")
                || hasClass("io.papermc.paper.configuration.Configuration")) {
            return new String[]{"paper", "Paper"};
        }
        if (combined.contains("tuinity")) return new String[]{"tuinity", "Tuinity"};
        if (combined.contains("airplane")) return new String[]{"airplane", "Airplane"};
        if (combined.contains("magma")) return new String[]{"magma", "Magma"};
        if (combined.contains("mohist")) return new String[]{"mohist", "Mohist"};
        if (combined.contains("arclight")) return new String[]{"arclight", "Arclight"};
        if (combined.contains("catserver")) return new String[]{"catserver", "CatServer"};
        if (combined.contains("glowstone")) return new String[]{"glowstone", "Glowstone"};
        if (combined.contains("spigot") || hasClass("org.spigotmc.SpigotConfig")) {
            return new String[]{"spigot", "Spigot"};
        }
        // Any remaining name or version containing "bukkit" lands here.
        if (combined.contains("craftbukkit") || combined.contains("bukkit")) {
            return new String[]{"bukkit", "CraftBukkit"};
        }
        // The fallback label keeps the server's own name when there is one.
        return new String[]{"unknown", name.isEmpty() ? "Unknown" : name};
    }

    private static boolean hasClass(String name) {
        try {
            // Catching Throwable treats linkage and initialization errors the same as an absent
            // class.
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static String safe(String s) { return s == null ? "" : s; }

    // ---------- 公开常量 / 判定 ----------

    public static String raw() { return RAW; }

    public static int major() { return MAJOR; }

    public static int minor() { return MINOR; }

    public static int patch() { return PATCH; }

    /** paper / purpur / spigot / folia / unknown */
    public static String coreId() { return CORE_ID; }

    /** Paper / Purpur / Spigot / Folia / Unknown */
    public static String coreLabel() { return CORE_LABEL; }

    public static String javaVersion() { return JAVA_VERSION; }

    public static String javaVendor() { return JAVA_VENDOR; }

    /** 当前版本是否 >= major.minor（按次版本号）。 */
    public static boolean atLeast(int major, int minor) {
        // Only major and minor are compared, and patch is ignored. Example: on 1.20.6, atLeast(1,
        // 21) is false, while on 2.0 it is true.
        if (MAJOR != major) return MAJOR > major;
        return MINOR >= minor;
    }

    /** 是否低于 1.13。 */
    public static boolean isLegacy() {
        // Example: 1.12.2 gives atLeast(1, 13) false, so it counts as legacy.
        return !atLeast(1, 13);
    }

    /** 用于日志/面板的人类可读摘要。 */
    public static String summary() {
        // The patch is shown only when it is above 0. Example: "Paper MC 1.21.4 | Java 21
        // (1.21.4-R0.1-SNAPSHOT)".
        return coreLabel() + " MC 1." + MINOR
                + (PATCH > 0 ? "." + PATCH : "")
                + " | Java " + JAVA_VERSION + " (" + RAW + ")";
    }

    /** 版本层级名。 */
    public static String apiTierName() {
        // Tiers: minor 21 or higher, or any major above 1, gives V21. Minor 20 gives V20, and 16
        // to 19 gives V16. Every lower minor, including versions before 1.13, gives V13.
        if (MAJOR > 1 || MINOR >= 21) return "V21";
        if (MINOR >= 20) return "V20";
        if (MINOR >= 16) return "V16";
        return "V13";
    }
}
