/*
 * Compares the plugin's built-in build identifier with the one published by the cloud API and
 * reports the result in the server console only. schedule hands check to the Bukkit async
 * scheduler so the HTTP request does not run on the main thread; check fetches a JSON document,
 * pulls fields out with regular expressions and logs either an up-to-date notice, a warning banner
 * with the new build and download address, or a skip message.
 */
package com.selmetix.util;

import com.selmetix.SelmeTix;
import com.selmetix.cloud.CloudCrypto;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * 检测官网是否有新版插件（仅控制台提示）。
 */
public final class PluginUpdateChecker {

    /**
     * These patterns take the first quoted string value for each key from the raw text instead of
     * parsing JSON, so a value ends at its first double quote.
     */
    private static final Pattern BUILD = Pattern.compile("\"build_id\"\\s*:\\s*\"([^\"]+)\"");

    private static final Pattern VER = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]+)\"");

    private static final Pattern DL = Pattern.compile("\"download_url\"\\s*:\\s*\"([^\"]+)\"");

    private PluginUpdateChecker() {
    }

    public static void schedule(SelmeTix plugin) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin,
                () -> check(plugin));
    }

    private static void check(SelmeTix plugin) {
        Logger log = plugin.getLogger();
        String localBuild = "1.0.0-r20260807a";
        String localVer = PluginMeta.version(plugin);
        try {
            // Trailing slashes are removed so the path is joined with exactly one slash.
            String base = CloudCrypto.apiBase().replaceAll("/+$", "");
            String url = base + "/plugin_version.php";
            HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "SelmeTix/" + localVer + " UpdateCheck");
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            // Any non-2xx status ends the check with one info line.
            if (code < 200 || code >= 300) {
                log.info("版本检查：官网暂不可用 (HTTP " + code + ")");
                return;
            }
            StringBuilder sb = new StringBuilder();
            try (var br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            }
            String json = sb.toString();
            String remoteBuild = match(BUILD, json);
            String remoteVer = match(VER, json);
            String download = match(DL, json);
            if (remoteBuild == null || remoteBuild.isBlank()) {
                log.info("版本检查：官网未返回 build_id");
                return;
            }
            // Only equality is tested: any build_id differing from the local one, older or newer,
            // triggers the update banner.
            if (remoteBuild.equalsIgnoreCase(localBuild)) {
                log.info("版本检查：当前已是官网最新构建 (" + localBuild + ")");
                return;
            }
            log.warning("========================================");
            log.warning("检测到官网有新版 SelmeTix 插件，请更新！");
            log.warning("当前构建: " + localBuild + " (v" + localVer + ")");
            log.warning("最新构建: " + remoteBuild + (remoteVer != null ? " (v" + remoteVer + ")" : ""));
            if (download != null && !download.isBlank()) {
                log.warning("下载地址: " + download);
            } else {
                // A fixed download page is printed when the response has no download_url.
                log.warning("下载地址: https://plugin-downloads.example/download.php");
            }
            log.warning("（此提示仅出现在控制台，不会通知玩家或客户端 Mod）");
            log.warning("========================================");
        } catch (Exception ex) {
            log.info("版本检查跳过: " + ex.getMessage());
        }
    }

    private static String match(Pattern p, String json) {
        Matcher m = p.matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
