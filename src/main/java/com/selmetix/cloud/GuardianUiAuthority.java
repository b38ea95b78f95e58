/*
 * Answers whether a client jar hash is on the panel's official list for a Minecraft version.
 * matchesOfficial refreshes the cache when due, then looks up the version and the lower-cased
 * hash. The refresh parses the response with two regexes, not a JSON parser, and always replaces
 * the cache, so a failed fetch empties it until the next attempt.
 */
package com.selmetix.cloud;

import com.selmetix.SelmeTix;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 官网 GuardianUI 客户端权威校验：官方 jar 的 SHA-256 列表只来自云面板（签名、需授权），
 * GET {@code /guardianui_official.php} → {@code {"ok":true,"official":{"<mc>":["<sha>",...],"":[...]}}}。
 * 无列表（云未启用、被拒或不可达）时一律返回 false。Called off the main thread on every hello
 * and beat, so the list is cached: 5 minutes after a good fetch, 1 minute after a failed one.
 */
public final class GuardianUiAuthority {

    /**
     * Matches "key": [ ... ] with no nested brackets; group 1 is the version and group 2 the array
     * contents.
     */
    private static final Pattern ENTRY = Pattern.compile("\"([^\"]*)\"\\s*:\\s*\\[([^\\]]*)\\]");
    /**
     * Any run of 64 hex digits inside an array counts; quotes and commas are ignored.
     */
    private static final Pattern SHA = Pattern.compile("[0-9a-fA-F]{64}");

    private final SelmeTix plugin;
    private volatile Map<String, Set<String>> official = Map.of();
    private long nextFetchAt;

    public GuardianUiAuthority(SelmeTix plugin) {
        this.plugin = plugin;
    }

    /** mc "" means an unversioned entry. */
    public boolean matchesOfficial(String mc, String sha) {
        // Malformed hashes are rejected before any refresh, so they never cause a fetch.
        if (sha == null || sha.length() != 64) return false;
        refreshIfDue();
        Set<String> set = official.get(mc == null ? "" : mc);
        return set != null && set.contains(sha.toLowerCase(Locale.ROOT));
    }

    /**
     * Synchronized, so concurrent callers wait for one fetch instead of each fetching; nextFetchAt
     * is only touched here.
     */
    private synchronized void refreshIfDue() {
        long now = System.currentTimeMillis();
        if (now < nextFetchAt) return;
        Map<String, Set<String>> next = new HashMap<>();
        try {
            CloudClient cloud = plugin.getCloudClient();
            String raw = cloud == null ? null : cloud.getRaw("/guardianui_official.php");
            int at = raw == null || !raw.contains("\"ok\":true") ? -1 : raw.indexOf("\"official\"");
            if (at >= 0) {
                // Matching starts after the first '{' following "official", so "ok" is not read as
                // an entry; {"ok":true,"official":{"1.21":["<64 hex>"]}} gives key "1.21" with one
                // hash.
                Matcher m = ENTRY.matcher(raw.substring(raw.indexOf('{', at) + 1));
                while (m.find()) {
                    Set<String> shas = new HashSet<>();
                    Matcher h = SHA.matcher(m.group(2));
                    while (h.find()) shas.add(h.group().toLowerCase(Locale.ROOT));
                    next.put(m.group(1), shas);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().fine("[VAC] official list fetch failed: " + e.getMessage());
        }
        official = next;
        // An empty result, from a failure or an empty list, retries after 60 s; otherwise the
        // cache lasts 300 s.
        nextFetchAt = now + (next.isEmpty() ? 60_000L : 300_000L);
    }
}
