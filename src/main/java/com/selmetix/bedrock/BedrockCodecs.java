/*
 * Builds, on first use, a sorted map from protocol number to the Bedrock codecs that Cloudburst
 * ships, by loading each Bedrock_v<N> class reflectively and reading its CODEC field. Loading
 * happens once under double-checked locking, and the newest codec plus the codec to advertise in
 * the MOTD are derived in the same pass. forClient chooses the codec for a connecting client: an
 * exact protocol match first, otherwise the nearest loaded protocol within a maximum distance. The
 * remaining methods only format the loaded table for logs and the panel.
 */
package com.selmetix.bedrock;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodec;

/**
 * 枚举 Cloudburst 已内置的 Bedrock_v* 编解码器（跳过加载失败项）。
 * 握手时按客户端 {@code protocol} 精确匹配或取最近分项，而非硬编码单一版本。
 */
public final class BedrockCodecs {

    private static volatile NavigableMap<Integer, BedrockCodec> BY_PROTOCOL;
    private static volatile BedrockCodec LATEST;
    private static volatile BedrockCodec ADVERTISE;

    private BedrockCodecs() {}

    /**
     * Calling this at startup forces the costly scan to happen then, rather than during the first
     * handshake; it throws if no codec loads.
     */
    public static void bootstrap(Logger log) {
        ensureLoaded();
        if (log != null) {
            log.info("[Bedrock] 协议表已加载: " + count() + " 条"
                    + " | 最低 " + minProtocol() + " (" + minecraftOf(minProtocol()) + ")"
                    + " ～ 最高 " + maxProtocol() + " (" + minecraftOf(maxProtocol()) + ")"
                    + " | MOTD 广告 " + advertise().getProtocolVersion()
                    + " / " + advertise().getMinecraftVersion());
        }
    }

    public static int count() { return ensureLoaded().size(); }

    public static int minProtocol() {
        NavigableMap<Integer, BedrockCodec> m = ensureLoaded();
        // Returns 0 on an empty map instead of letting firstKey throw.
        return m.isEmpty() ? 0 : m.firstKey();
    }

    public static int maxProtocol() {
        NavigableMap<Integer, BedrockCodec> m = ensureLoaded();
        return m.isEmpty() ? 0 : m.lastKey();
    }

    public static String minecraftOf(int protocol) {
        BedrockCodec c = ensureLoaded().get(protocol);
        // Looks up only the exact protocol key; any number without a loaded codec gives "?".
        return c == null ? "?" : String.valueOf(c.getMinecraftVersion());
    }

    /** MOTD 广告用：取不超过 1200 的最高协议，没有则取最新 */
    public static BedrockCodec advertise() {
        ensureLoaded();
        return ADVERTISE != null ? ADVERTISE : latest();
    }

    public static BedrockCodec latest() {
        ensureLoaded();
        return LATEST;
    }

    public static NavigableMap<Integer, BedrockCodec> all() {
        // A read-only view, so callers cannot change the shared table.
        return Collections.unmodifiableNavigableMap(ensureLoaded());
    }

    /** 每行一条 protocol = minecraft */
    public static List<String> summaryLines() {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<Integer, BedrockCodec> e : ensureLoaded().entrySet()) {
            lines.add(e.getKey() + " = " + e.getValue().getMinecraftVersion());
        }
        return lines;
    }

    /**
     * 为客户端协议号挑选最合适的本地编解码器。
     * 优先精确匹配；否则取与客户端协议号最近的已注册版本。
     *
     * @param maxDistance 最近匹配允许的最大 protocol 间距（例如 40），超过则视为不支持
     */
    public static BedrockCodec forClient(int clientProtocol, int maxDistance) {
        // Example with codecs 800 and 818 and client 810: floor 800 is 10 away, ceiling 818 is 8
        // away, so 818 wins. On a tie the floor wins, because the ceiling must be strictly closer
        // to replace it.
        NavigableMap<Integer, BedrockCodec> map = ensureLoaded();
        if (map.isEmpty()) return null;
        BedrockCodec exact = map.get(clientProtocol);
        if (exact != null) return exact;

        Integer floor = map.floorKey(clientProtocol);
        Integer ceil = map.ceilingKey(clientProtocol);
        BedrockCodec best = null;
        int bestDist = Integer.MAX_VALUE;
        if (floor != null) {
            int d = clientProtocol - floor;
            if (d < bestDist) { bestDist = d; best = map.get(floor); }
        }
        if (ceil != null) {
            int d = ceil - clientProtocol;
            if (d < bestDist) { bestDist = d; best = map.get(ceil); }
        }
        // A non-exact match is always at least 1 away, so a maxDistance of 0 or less turns this
        // into exact-only matching.
        if (best != null && bestDist <= Math.max(0, maxDistance)) return best;
        return null;
    }

    public static BedrockCodec forClient(int clientProtocol) {
        // Uses a 40-protocol window; for example, a client at 900 with 898 loaded gets 898.
        return forClient(clientProtocol, 40);
    }

    public static boolean supports(int clientProtocol) {
        return forClient(clientProtocol) != null;
    }

    /** 支持范围的短文案 */
    public static String supportedRangeText() {
        ensureLoaded();
        return minProtocol() + "–" + maxProtocol()
                + " (" + minecraftOf(minProtocol()) + " … " + minecraftOf(maxProtocol()) + ")"
                + " · " + count() + " codecs";
    }

    private static NavigableMap<Integer, BedrockCodec> ensureLoaded() {
        // Fast path: a single volatile read with no lock once the table exists; the re-check
        // inside the lock keeps two racing threads from both building it.
        NavigableMap<Integer, BedrockCodec> local = BY_PROTOCOL;
        if (local != null) return local;
        synchronized (BedrockCodecs.class) {
            if (BY_PROTOCOL != null) return BY_PROTOCOL;
            TreeMap<Integer, BedrockCodec> map = new TreeMap<>();

            // 先按已知分项加载
            int[] known = {291, 313, 332, 340, 354, 361, 388, 389, 390, 407, 408, 419, 422, 428, 431, 440,
                    448, 465, 471, 475, 486, 503, 527, 534, 544, 545, 554, 557, 560, 567, 568, 575, 582, 589,
                    594, 618, 622, 630, 649, 662, 671, 685, 686, 712, 729, 748, 766, 776, 786, 800, 818, 819,
                    827, 844, 859, 860, 898, 924, 944, 975, 1001, 2168};
            // Entries are keyed by the version each codec reports, not by the number in its class
            // name.
            for (int v : known) put(map, loadCodec(v));

            // 再扫描 200–2500 全区间补上 known 列表之外的分项
            for (int v = 200; v <= 2500; v++) {
                if (map.containsKey(v)) continue;
                put(map, loadCodec(v));
            }

            if (map.isEmpty()) {
                // The field stays null on this path, so every later call retries the whole scan
                // and throws again.
                throw new IllegalStateException("未找到任何 BedrockCodec，请检查 Cloudburst 是否 shade 进 JAR");
            }

            BY_PROTOCOL = map;
            LATEST = map.lastEntry().getValue();
            // 广告版本：不超过 1200 的最高协议
            BedrockCodec adv = map.lastEntry().getValue();
            // Example: if the table tops out at 2168 and the highest key not above 1200 is 1001,
            // the MOTD advertises 1001 while LATEST remains 2168.
            Integer k = map.floorKey(1200);
            if (k != null) adv = map.get(k);
            ADVERTISE = adv;
            return BY_PROTOCOL;
        }
    }

    private static void put(TreeMap<Integer, BedrockCodec> map, BedrockCodec codec) {
        if (codec == null) return;
        // If two classes report the same protocol, the one loaded later replaces the earlier one.
        map.put(codec.getProtocolVersion(), codec);
    }

    private static BedrockCodec loadCodec(int v) {
        return load("org.cloudburstmc.protocol.bedrock.codec.v" + v + ".Bedrock_v" + v);
    }

    private static BedrockCodec load(String className) {
        // A missing class, a missing or inaccessible CODEC field, or a value of another type all
        // give null, so no load error escapes the scan.
        try {
            Class<?> cl = Class.forName(className);
            Field f = cl.getField("CODEC");
            Object v = f.get(null);
            if (!(v instanceof BedrockCodec)) return null;
            return (BedrockCodec) v;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 该协议是否要求 NetworkSettings（协议号 &gt;= 554） */
    public static boolean needsNetworkSettings(int protocol) {
        // Protocols 554 and above get true.
        return protocol >= 554;
    }

    public static String describeMatch(int clientProto, BedrockCodec chosen) {
        // Produces one of three texts: unsupported with the loaded range, exact, or nearest with
        // both protocol numbers.
        if (chosen == null) {
            return "unsupported client proto=" + clientProto + " supported=" + supportedRangeText();
        }
        if (chosen.getProtocolVersion() == clientProto) {
            return "exact proto=" + clientProto + " mc=" + chosen.getMinecraftVersion();
        }
        return "nearest client=" + clientProto + " -> server=" + chosen.getProtocolVersion()
                + " mc=" + chosen.getMinecraftVersion();
    }

    public static String humanLabel(BedrockCodec codec) {
        if (codec == null) return "none";
        return "v" + codec.getProtocolVersion() + "/" + codec.getMinecraftVersion();
    }

    public static boolean isLikelyExperimental(int protocol) {
        // Uses the same 1200 cutoff that keeps protocols above it out of the MOTD advertisement.
        return protocol > 1200;
    }

    public static String panelHintZh() {
        ensureLoaded();
        // The upper Minecraft version shown is taken from the advertised codec, not from the
        // highest protocol number.
        return String.format(Locale.ROOT,
                "内置 %d 条协议（%d–%d，约 %s → %s），进服时按客户端自动匹配；间隙版本就近兼容。",
                count(), minProtocol(), maxProtocol(), minecraftOf(minProtocol()), minecraftOf(advertise().getProtocolVersion()));
    }
}
