/*
 * Supplies the panel base URL and app secret from system properties, plus nonce, body-hash and
 * HMAC-SHA256 helpers for panel requests. Callers take a nonce and a bodyHash, pass them with the
 * other request fields to sign, and compare signatures with equalsSlow. Every member is static,
 * and the only shared state is one SecureRandom.
 */
package com.selmetix.cloud;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Panel address, request signing and the shared HMAC helpers. The code names no address and holds
 * no secret: both come from JVM system properties ({@code -Dselmetix.api=...},
 * {@code -Dselmetix.app-secret=...}). Unset, every panel call fails before any network I/O and
 * every app-secret HMAC throws, so signing and client-mod crypto fail closed.
 */
public final class CloudCrypto {

    /** Build id sent as X-GAC-Build; the same string PluginUpdateChecker compares with the panel. */
    public static final String BUILD_ID = "1.0.0-r20260807a";

    /** Used when selmetix.api is unset: an unknown URL scheme, so a request throws before connecting. */
    private static final String NO_API = "unset-selmetix-api:";

    /**
     * Shared by all callers; SecureRandom supports concurrent use.
     */
    private static final SecureRandom RNG = new SecureRandom();

    private CloudCrypto() {
    }

    /**
     * Runs in SelmeTix's static initialiser, so it never throws and never reads the plugin config.
     */
    public static String apiBase() {
        String v = prop("selmetix.api");
        // Trimmed, so a whitespace-only value counts as unset.
        return v.isBlank() ? NO_API : v.trim();
    }

    /** Never null; blank when unset, and every HMAC over a blank secret throws. */
    public static String appSecret() {
        return prop("selmetix.app-secret");
    }

    private static String prop(String name) {
        try {
            String v = System.getProperty(name);
            return v == null ? "" : v;
        } catch (Throwable t) {
            return "";
        }
    }

    /** 16 random bytes as lowercase hex (never contains '|'). */
    public static String nonce() {
        byte[] b = new byte[16];
        RNG.nextBytes(b);
        // 16 bytes give 32 hex characters.
        return HexFormat.of().formatHex(b);
    }

    /** SHA-256 hex of the UTF-8 body; a null body (GET) hashes as "". */
    public static String bodyHash(String body) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // null and "" hash the same, so a GET and an empty POST body carry the same hash.
            return HexFormat.of().formatHex(md.digest((body == null ? "" : body).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * HMAC-SHA256 (app secret) over the nine signed values joined by '|'; null values sign as "".
     * Throws when the app secret is unset, so the request is never sent.
     */
    public static String sign(String ts, String nonce, String method, String path, String key, String bodyHash,
                              String build, String fp, String jarSha) {
        StringBuilder sb = new StringBuilder();
        for (String s : new String[]{ts, nonce, method, path, key, bodyHash, build, fp, jarSha}) {
            // The separator goes only between values, so nine values give eight '|', and nine
            // empty values sign the text "||||||||".
            if (sb.length() > 0) sb.append('|');
            sb.append(s == null ? "" : s);
        }
        // The secret is read on every call, so a changed property takes effect on the next
        // signature.
        return hmacHex(appSecret(), sb.toString());
    }

    public static String hmacHex(String key, String data) {
        // Checked here so an unset secret fails with a clear message before any key spec is built.
        if (key == null || key.isEmpty()) {
            throw new IllegalStateException("selmetix.app-secret 未设置");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal((data == null ? "" : data).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Wrapped, so callers see only unchecked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /** Constant-time compare; a null side never matches. */
    public static boolean equalsSlow(String a, String b) {
        // MessageDigest.isEqual takes the same time wherever the bytes first differ; different
        // lengths return false.
        return a != null && b != null && MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
