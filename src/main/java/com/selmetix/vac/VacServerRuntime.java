/*
 * Installs and serves a detection policy pack delivered as JSON. installEncryptedPack checks the
 * response flag, verifies an HMAC seal over pack id, nonce, timestamp and ciphertext, derives an
 * AES key, decrypts with AES-GCM, and hands the inner JSON to parseAndInstall. That step builds
 * per-mode Policy objects and regex Routes. Readers map a tag to a policy key with
 * resolvePolicyKey, then query messageFor, warnVl and action. Policies and routes are replaced as
 * whole immutable snapshots through AtomicReference, so readers never see a half-built pack.
 * isReady also needs a guard token match, an intact memory shield and an unexpired TTL.
 */
package com.selmetix.vac;

import com.selmetix.SelmeTix;
import com.selmetix.cloud.AntiDebug;
import com.selmetix.cloud.CloudCrypto;
import com.selmetix.cloud.MemShield;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** VAC runtime: encrypted policy pack + route table. */
public final class VacServerRuntime {
    /**
     * Set by each constructor call; get returns null until an instance exists, and the latest one
     * wins.
     */
    private static volatile VacServerRuntime INSTANCE;

    public static VacServerRuntime get() { return INSTANCE; }

    /**
     * Patterns are compiled case-insensitive at install, and resolvePolicyKey returns the first
     * matching route's key.
     */
    public record Route(Pattern match, String policyKey) {}

    /**
     * Keeps both messages sealed through MemShield and opens them only on demand; action and warn
     * level are held in plain form.
     */
    public static final class Policy {
        private final String enabledKey;
        private final byte[] messageSeal;
        private final byte[] moduleMessageSeal;
        private final String action;
        private final int warnVl;

        public Policy(String enabledKey, String message, String moduleMessage, String action, int warnVl) {
            this.enabledKey = enabledKey;
            this.messageSeal = MemShield.seal(message == null ? "" : message);
            this.moduleMessageSeal = MemShield.seal(moduleMessage == null ? "" : moduleMessage);
            this.action = action == null ? "" : action;
            this.warnVl = warnVl;
        }

        public String enabledKey() { return enabledKey; }
        public String action() { return action; }
        public int warnVl() { return warnVl; }

        void wipe() {
            MemShield.wipe(messageSeal);
            MemShield.wipe(moduleMessageSeal);
        }

        /**
         * Opens the module message in module mode and falls back to the main message when that is
         * blank; the finally block wipes whichever buffer was opened last.
         */
        String openMessage(boolean moduleMode) {
            char[] chars = MemShield.openChars(moduleMode ? moduleMessageSeal : messageSeal);
            try {
                String value = charsToMsg(chars);
                if (value.isBlank()) {
                    // The first buffer must be wiped here, because reassigning chars leaves only
                    // the fallback buffer for the finally block.
                    MemShield.wipeChars(chars);
                    chars = MemShield.openChars(messageSeal);
                    value = charsToMsg(chars);
                }
                return value;
            } finally {
                MemShield.wipeChars(chars);
            }
        }

        private static String charsToMsg(char[] chars) {
            if (chars == null || chars.length == 0) return "";
            int end = chars.length;
            // Trailing NUL chars are trimmed, so "abc\0\0" becomes "abc" and an all-NUL buffer
            // becomes "".
            while (end > 0 && chars[end - 1] == '\0') {
                end--;
            }
            if (end == 0) return "";
            return new String(chars, 0, end);
        }
    }

    private final SelmeTix plugin;
    private final AtomicBoolean ready = new AtomicBoolean(false);
    private final AtomicLong expireAt = new AtomicLong(0L);
    private final AtomicReference<List<Route>> routes = new AtomicReference<>(List.of());
    private final AtomicReference<Map<String, Policy>> policies = new AtomicReference<>(Map.of());
    /**
     * Holds the outcome of the latest install or clear, such as "pending", "incomplete", "seal
     * bad", "decrypt", "cleared" or "ok".
     */
    private final AtomicReference<String> lastFail = new AtomicReference<>("pending");

    public VacServerRuntime(SelmeTix plugin) {
        this.plugin = plugin;
        INSTANCE = this;
    }

    /**
     * Compares the guard token with a fixed constant; expiry is checked on every call, so
     * readiness lapses at expireAt without any clear.
     */
    public boolean isReady() {
        return AntiDebug.guardToken() == 1014665698
                && !MemShield.isNuked()
                && ready.get()
                && System.currentTimeMillis() < expireAt.get();
    }

    public String failReason() { return lastFail.get(); }

    public void clear() {
        // getAndSet publishes the empty map before the old policies' sealed messages are wiped;
        // rotateKey then changes the MemShield key.
        Map<String, Policy> old = policies.getAndSet(Map.of());
        for (Policy p : old.values()) p.wipe();
        ready.set(false);
        routes.set(List.of());
        expireAt.set(0L);
        lastFail.set("cleared");
        MemShield.rotateKey();
    }

    public boolean installEncryptedPack(String json, String clientVersion) {
        // A plain substring test on the raw text, so a body spelled "ok": true with a space is
        // rejected.
        if (json == null || !json.contains("\"ok\":true")) {
            lastFail.set("bad response");
            ready.set(false);
            return false;
        }
        String packId = findString(json, "pack_id");
        String nonce = findString(json, "nonce");
        Integer ts = findInt(json, "ts");
        String ivB64 = findString(json, "iv");
        String tagB64 = findString(json, "tag");
        String dataB64 = findString(json, "data");
        String seal = findString(json, "seal");
        Integer ttlSec = findInt(json, "ttl_sec");
        // ttl_sec is the only optional field; every other missing field rejects the pack.
        if (packId == null || nonce == null || ts == null || ivB64 == null || tagB64 == null || dataB64 == null || seal == null) {
            lastFail.set("incomplete");
            ready.set(false);
            return false;
        }

        // The seal is an HMAC over "packId|nonce|ts|data", e.g. "p1|n1|1700|QUJD", compared in
        // lowercase hex with a slow equality check.
        String sealBody = packId + "|" + nonce + "|" + ts + "|" + dataB64;
        String expectedSeal = hmacHex(sealBody).toLowerCase();
        if (!CloudCrypto.equalsSlow(expectedSeal, seal.toLowerCase())) {
            lastFail.set("seal bad");
            ready.set(false);
            return false;
        }

        // HMAC-SHA256 yields 32 bytes, an AES-256 key bound to the client version, nonce and ts,
        // so a pack made for another version fails to decrypt.
        byte[] key = sessionKey("vac-server|" + clientVersion + "|" + nonce + "|" + ts);
        byte[] iv = Base64.getDecoder().decode(ivB64);
        byte[] tag = Base64.getDecoder().decode(tagB64);
        byte[] ct = Base64.getDecoder().decode(dataB64);
        byte[] plain = null;
        try {
            // Java's GCM decryption expects the 128-bit tag appended to the ciphertext, so both
            // are joined into one buffer.
            byte[] combined = new byte[ct.length + tag.length];
            System.arraycopy(ct, 0, combined, 0, ct.length);
            System.arraycopy(tag, 0, combined, ct.length, tag.length);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            plain = c.doFinal(combined);
        } catch (Exception ignored) {
            lastFail.set("decrypt");
            ready.set(false);
            return false;
        } finally {
            // The key and decoded buffers are zeroed whether or not decryption succeeded.
            Arrays.fill(key, (byte) 0);
            Arrays.fill(iv, (byte) 0);
            Arrays.fill(tag, (byte) 0);
            Arrays.fill(ct, (byte) 0);
        }

        String inner = new String(plain, StandardCharsets.UTF_8);
        Arrays.fill(plain, (byte) 0);
        // clear wipes old policies and rotates the shield key before new Policy objects seal their
        // messages; its "cleared" status is then overwritten with "ok".
        clear();
        parseAndInstall(inner);
        // TTL is clamped to 60 to 600 s: missing gives 600, 30 gives 60 and 3600 gives 600.
        int ttl = ttlSec == null ? 600 : Math.max(60, ttlSec);
        expireAt.set(System.currentTimeMillis() + Math.min(ttl, 600) * 1000L);
        ready.set(true);
        lastFail.set("ok");
        return true;
    }

    private void parseAndInstall(String json) {
        Map<String, Policy> nextPolicies = new ConcurrentHashMap<>();
        // Only these six mode objects are read. A missing enabled_key defaults to the mode name
        // and a missing warn_vl defaults to 2.
        for (String mode : List.of("xray", "storage_esp", "glow_esp", "freecam", "fullbright", "meteor_client")) {
            String obj = extractObject(json, mode);
            if (obj == null) continue;
            String enabledKey = findString(obj, "enabled_key");
            if (enabledKey == null) enabledKey = mode;
            String msg = findString(obj, "message");
            String modMsg = findString(obj, "module_message");
            String action = findString(obj, "action");
            Integer warnVl = findInt(obj, "warn_vl");
            nextPolicies.put(mode, new Policy(
                    enabledKey,
                    msg == null ? "" : msg,
                    modMsg == null ? "" : modMsg,
                    action == null ? "" : action,
                    warnVl == null ? 2 : warnVl));
        }

        List<Route> nextRoutes = new ArrayList<>();
        // Takes the array after the first "route" key, splits its body at each "},{" boundary, and
        // reads match and policy from each piece; rules with an invalid regex are dropped.
        int rs = json.indexOf("\"route\"");
        if (rs >= 0) {
            int arrStart = json.indexOf('[', rs);
            int arrEnd = arrStart >= 0 ? findMatchingBracket(json, arrStart) : -1;
            if (arrStart >= 0 && arrEnd > arrStart) {
                String body = json.substring(arrStart + 1, arrEnd);
                for (String rule : body.split("\\},\\s*\\{")) {
                    String match = field(rule, "match");
                    String policy = field(rule, "policy");
                    if (match == null || policy == null) continue;
                    try {
                        nextRoutes.add(new Route(Pattern.compile(match, Pattern.CASE_INSENSITIVE), policy));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Immutable copies are published, with policies set before routes.
        policies.set(Map.copyOf(nextPolicies));
        routes.set(List.copyOf(nextRoutes));
    }

    public String resolvePolicyKey(String tag) {
        if (tag == null) return null;
        // The tag is lower-cased and patterns are case-insensitive; matcher errors, including
        // StackOverflowError from deep regex recursion, count as no match.
        String lower = tag.toLowerCase();
        for (Route r : routes.get()) {
            try {
                if (r.match().matcher(lower).find()) return r.policyKey();
            } catch (StackOverflowError | Exception ignored) {
            }
        }
        return null;
    }

    public Policy policy(String policyKey) {
        if (policyKey == null) return null;
        return policies.get().get(policyKey);
    }

    public String messageFor(String policyKey, boolean moduleMode, String featureLabel) {
        Policy p = policy(policyKey);
        if (p == null) return null;
        String msg = p.openMessage(moduleMode);
        if (msg == null || msg.isBlank()) return null;
        return msg.replace("{feature}", featureLabel == null ? "" : featureLabel);
    }

    public int warnVl(String policyKey, int fallback) {
        Policy p = policy(policyKey);
        // The fallback is used only when no policy exists; a stored warn level below 1 is raised
        // to 1.
        return p == null ? fallback : Math.max(1, p.warnVl());
    }

    public String action(String policyKey) {
        Policy p = policy(policyKey);
        // An empty string means the policy has no action.
        if (p == null || p.action() == null || p.action().isBlank()) return "";
        return p.action();
    }

    /** Client challenge: nonce|window|pluginVersion|hmac|gameVersion, window = 10-minute slot. */
    public String issueClientChallenge(String gameVersion, String pluginVersion) {
        String nonce = CloudCrypto.nonce();
        // Window is epoch seconds divided by 600, so 1,200,000 s gives slot 2000.
        int window = (int) (System.currentTimeMillis() / 1000L / 600L);
        // Blank or null versions are replaced with fixed defaults before signing.
        String gv = gameVersion == null || gameVersion.isBlank() ? "26.2" : gameVersion;
        String pv = pluginVersion == null || pluginVersion.isBlank() ? "1.2.0" : pluginVersion;
        // The MAC signs nonce|pv|gv|window, while the output orders fields nonce|window|pv|mac|gv,
        // so a verifier must rebuild the signed order.
        String sigInput = nonce + "|" + pv + "|" + gv + "|" + window;
        String mac = hmacHex(sigInput);
        return nonce + "|" + window + "|" + pv + "|" + mac + "|" + gv;
    }

    /**
     * Keys HMAC-SHA256 with the app secret and returns a 32-byte digest of the material.
     */
    private static byte[] sessionKey(String material) {
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(CloudCrypto.appSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hmac.doFinal(material.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new byte[32];
        }
    }

    private static String hmacHex(String input) {
        return CloudCrypto.hmacHex(CloudCrypto.appSecret(), input);
    }

    /**
     * Reads the quoted value directly after the key's colon, up to the next quote character;
     * unescape returns it unchanged.
     */
    private static String field(String src, String key) {
        String k = "\"" + key + "\"";
        int idx = src.indexOf(k);
        if (idx < 0) return null;
        int colon = src.indexOf(':', idx + k.length());
        if (colon < 0) return null;
        int q1 = colon + 1;
        while (q1 < src.length() && Character.isWhitespace(src.charAt(q1))) q1++;
        if (q1 >= src.length() || src.charAt(q1) != '"') return null;
        int end = src.indexOf('"', q1 + 1);
        if (end < 0) return null;
        return unescape(src.substring(q1 + 1, end));
    }

    private static String unescape(String s) {
        return s;
    }

    /**
     * Starts from the first occurrence of the quoted key and returns the text from the next '{'
     * through its matching '}'.
     */
    private static String extractObject(String json, String key) {
        String k = "\"" + key + "\"";
        int idx = json.indexOf(k);
        if (idx < 0) return null;
        int brace = json.indexOf('{', idx + k.length());
        if (brace < 0) return null;
        int end = findMatchingBrace(json, brace);
        if (end < 0) return null;
        return json.substring(brace, end + 1);
    }

    private static int findMatchingBrace(String s, int start) {
        // Counts nesting depth from the opening brace and returns the index where depth returns to
        // zero, or -1 when unbalanced.
        int depth = 0;
        for (int i = start; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '{') depth++;
            else if (ch == '}') {
                depth--;
                if (depth == 0) return i;
            }
        }
        return -1;
    }

    private static int findMatchingBracket(String s, int start) {
        // Same depth counting for square brackets, returning -1 when the array never closes.
        int depth = 0;
        for (int i = start; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '[') depth++;
            else if (ch == ']') {
                depth--;
                if (depth == 0) return i;
            }
        }
        return -1;
    }

    private static String findString(String json, String key) {
        return extractJsonString(json, key);
    }

    private static Integer findInt(String json, String key) {
        String raw = extractJsonNumber(json, key);
        if (raw == null) return null;
        try {
            // Decimals such as "12.5" and values beyond int range fail parsing and give null.
            return Integer.parseInt(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String extractJsonString(String json, String key) {
        if (json == null || key == null || key.isEmpty()) return null;
        String needle = '"' + key + '"';
        int pos = 0;
        while (pos < json.length()) {
            // Tries each occurrence of the quoted key in turn; one not followed by a colon and a
            // string, e.g. a value "x":"pack_id", moves the search one character on.
            int idx = json.indexOf(needle, pos);
            if (idx < 0) return null;
            int i = idx + needle.length();
            while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
            if (i >= json.length() || json.charAt(i) != ':') {
                pos = idx + 1;
                continue;
            }
            i++;
            while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
            if (i >= json.length() || json.charAt(i) != '"') {
                pos = idx + 1;
                continue;
            }
            i++;
            StringBuilder out = new StringBuilder();
            while (i < json.length()) {
                char ch = json.charAt(i++);
                // Standard JSON escapes are decoded; an unknown escape keeps its character as-is.
                if (ch == '\\' && i < json.length()) {
                    char esc = json.charAt(i++);
                    switch (esc) {
                        case '"', '\\', '/' -> out.append(esc);
                        case 'n' -> out.append('\n');
                        case 'r' -> out.append('\r');
                        case 't' -> out.append('\t');
                        case 'b' -> out.append('\b');
                        case 'f' -> out.append('\f');
                        case 'u' -> {
                            // Four hex digits are consumed even when they fail to parse, and that
                            // character is then dropped.
                            if (i + 4 <= json.length()) {
                                try {
                                    out.append((char) Integer.parseInt(json.substring(i, i + 4), 16));
                                } catch (Exception ignored) {
                                }
                                i += 4;
                            }
                        }
                        default -> out.append(esc);
                    }
                } else if (ch == '"') {
                    return out.toString();
                } else {
                    out.append(ch);
                }
            }
            // An unterminated string yields null instead of a partial value.
            return null;
        }
        return null;
    }

    private static String extractJsonNumber(String json, String key) {
        if (json == null || key == null || key.isEmpty()) return null;
        String needle = '"' + key + '"';
        int pos = 0;
        while (pos < json.length()) {
            int idx = json.indexOf(needle, pos);
            if (idx < 0) return null;
            int i = idx + needle.length();
            while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
            if (i >= json.length() || json.charAt(i) != ':') {
                pos = idx + 1;
                continue;
            }
            i++;
            while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
            int start = i;
            // Accepts an optional minus, then digits and dots; exponents and signs elsewhere end
            // the scan.
            if (i < json.length() && json.charAt(i) == '-') i++;
            while (i < json.length()) {
                char ch = json.charAt(i);
                if ((ch >= '0' && ch <= '9') || ch == '.') {
                    i++;
                } else break;
            }
            // An empty scan, e.g. a quoted value, moves on to the key's next occurrence.
            if (i > start) return json.substring(start, i);
            pos = idx + 1;
        }
        return null;
    }
}
