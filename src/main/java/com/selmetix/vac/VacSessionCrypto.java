package com.selmetix.vac;

import com.selmetix.cloud.CloudCrypto;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * VAC 会话密码学工具。
 *
 * 密钥派生:
 *   key = HMAC-SHA256(app_secret, "vac-beat-v1|" + msg + "|" + nonce_hex)
 *
 * 另提供 AES-GCM 的 salt 包装 (wrapSalt / unwrapSalt), 以及用进程内随机会话密钥
 * 对密钥做内存密封 (sealKey / openKey)。
 */
public final class VacSessionCrypto {

    private static final SecureRandom RNG = new SecureRandom();

    /** name -> 累计认证失败次数 */
    private static final ConcurrentHashMap<String, AtomicInteger> FAIL_COUNTS = new ConcurrentHashMap<>();

    /** 会话密封密钥 1 (启动时随机生成) */
    private static final byte[] SK1 = new byte[32];
    /** 会话密封密钥 2 (启动时随机生成) */
    private static final byte[] SK2 = new byte[32];
    private static final int SEAL_NONCE = 8;
    private static final int SEAL_MAC = 4;
    /**
     * Header length is 1 version byte + 8 nonce bytes + 4 check bytes = 13. sessionOpen's offsets
     * follow the same layout.
     */
    private static final int SEAL_HDR = 13;
    static {
        // Keys are fresh for every process, so a blob from sealKey can only be expected to open in
        // the same JVM run. After a restart openKey should be expected to reject it.
        RNG.nextBytes(SK1);
        RNG.nextBytes(SK2);
        // 混入 pid + 纳秒
        long ph = ProcessHandle.current().pid();
        long nh = System.nanoTime();
        // The pid/time mix only touches SK1[0..7] and SK2[24..31]. Byte i of the mix goes into
        // SK1[i] and SK2[31-i].
        long mix = nh ^ ph;
        for (int i = 0; i < 8; i++) {
            SK1[i] ^= (byte) (mix >>> (i * 8));
            SK2[31 - i] ^= (byte) (mix >>> (i * 8));
        }
    }

    /**
     * 由 msg + nonce 派生密钥: HMAC(app_secret, "vac-beat-v1|" + msg + "|" + nonce)。
     * 输出为 32 字节原始 HMAC。
     */
    public static byte[] deriveKey(String msg, String nonceHex) {
        // A null msg or nonce becomes "", so null and "" derive the same key. The "vac-beat-v1|"
        // prefix keeps these keys apart from wrapKey's for the same msg and nonce.
        String keyInput = "vac-beat-v1|" + (msg == null ? "" : msg) + "|" + (nonceHex == null ? "" : nonceHex);
        return hmacApp(keyInput.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 派生设备绑定值: HMAC(fp, "vac-dev-v2|" + raw)。
     * fp 为空时返回 32 个零字节。
     */
    public static byte[] bindDevice(byte[] fp, byte[] raw) {
        // An empty fingerprint yields 32 zero bytes, the same length as a real HMAC-SHA256 result.
        if (fp == null || fp.length == 0) return new byte[32];
        byte[] prefix = "vac-dev-v2|".getBytes(StandardCharsets.UTF_8);
        byte[] rawUse = raw == null ? new byte[0] : raw;
        byte[] combined = new byte[prefix.length + rawUse.length];
        System.arraycopy(prefix, 0, combined, 0, prefix.length);
        System.arraycopy(rawUse, 0, combined, prefix.length, rawUse.length);
        try {
            // Keyed by the fingerprint itself, not the app secret.
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(fp, "HmacSHA256"));
            return mac.doFinal(combined);
        } catch (Exception e) {
            return new byte[32];
        } finally {
            // Runs on success and failure alike, so the prefix+raw buffer never outlives the call.
            java.util.Arrays.fill(combined, (byte) 0);
        }
    }

    /**
     * 解析 64 个 hex 字符的 fp, 供 bindDevice 用。非法输入返回空数组。
     */
    public static byte[] parseFpHex(String fpHex) {
        // Accepts exactly 64 hex chars (32 bytes), in either case. Anything else gives an empty
        // array, which bindDevice turns into 32 zero bytes.
        if (fpHex == null || fpHex.length() != 64) return new byte[0];
        try {
            return java.util.HexFormat.of().parseHex(fpHex);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * 原始字节版派生:
     *   HMAC(app_secret, "vac-beat-v1|" + hex(rawKey) + "|" + extra)
     */
    public static byte[] deriveKeyRaw(byte[] rawKey, byte[] extra) {
        byte[] domain = "vac-beat-v1|".getBytes(StandardCharsets.UTF_8);
        byte[] pipe = "|".getBytes(StandardCharsets.UTF_8);
        // HexFormat.of() emits lowercase, e.g. {0x0A, 0xFF} -> "0aff". So deriveKeyRaw(k, utf8(n))
        // equals deriveKey(lowercase hex of k, n).
        byte[] rawHex = java.util.HexFormat.of().formatHex(
                rawKey == null ? new byte[0] : rawKey).getBytes(StandardCharsets.UTF_8);
        try {
            byte[] input = new byte[
                    domain.length + rawHex.length + pipe.length + (extra == null ? 0 : extra.length)];
            int p = 0;
            System.arraycopy(domain, 0, input, p, domain.length);
            p += domain.length;
            System.arraycopy(rawHex, 0, input, p, rawHex.length);
            p += rawHex.length;
            System.arraycopy(pipe, 0, input, p, pipe.length);
            p += pipe.length;
            // A null extra and an empty extra give the same input, ending in "|".
            if (extra != null && extra.length > 0) {
                System.arraycopy(extra, 0, input, p, extra.length);
            }
            byte[] out = hmacApp(input);
            Arrays.fill(input, (byte) 0);
            Arrays.fill(rawHex, (byte) 0);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException("app secret HMAC unavailable", e);
        }
    }

    /**
     * wrapSalt 的结果: AES-GCM 的 iv(12)、tag(16) 与密文。
     * 包装密钥 = HMAC(app_secret, "vac-sess-wrap-v1|" + msg + "|" + nonce)。
     */
    public record Wrapped(byte[] iv, byte[] tag, byte[] cipher) {}

    /** derive wrap_key = HMAC(appSecret, "vac-sess-wrap-v1|" + msg + "|" + nonce)。 */
    private static byte[] wrapKey(String msg, String nonceHex) {
        // The separate "vac-sess-wrap-v1|" domain makes the wrap key differ from deriveKey's
        // result for the same msg and nonce.
        String in = "vac-sess-wrap-v1|" + (msg == null ? "" : msg) + "|" + (nonceHex == null ? "" : nonceHex);
        return hmacApp(in.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every app-secret HMAC goes through here. On any failure it throws IllegalStateException
     * rather than returning a usable-looking key.
     */
    private static byte[] hmacApp(byte[] input) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(CloudCrypto.appSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(input);
        } catch (Exception e) {
            throw new IllegalStateException("app secret HMAC unavailable", e);
        }
    }

    /**
     * The 32-byte HMAC serves as an AES-256 key. A fresh 12-byte IV per call makes two wraps of
     * one secret differ. Any failure, including a null secret, yields three empty arrays.
     */
    public static Wrapped wrapSalt(byte[] sessionSecret, String msg, String nonceHex) {
        byte[] wrapKey = wrapKey(msg, nonceHex);
        try {
            byte[] iv = new byte[12];
            RNG.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(wrapKey, "AES"), new GCMParameterSpec(128, iv));
            // With a 128-bit tag the output is ciphertext plus 16 tag bytes. For example, a
            // 32-byte secret gives 48 bytes, split into ct[0..31] and tag[32..47].
            byte[] outWithTag = c.doFinal(sessionSecret);
            // Keeps both copyOfRange bounds non-negative.
            if (outWithTag.length < 16) return new Wrapped(iv, new byte[0], new byte[0]);
            byte[] tag = java.util.Arrays.copyOfRange(outWithTag, outWithTag.length - 16, outWithTag.length);
            byte[] ct = java.util.Arrays.copyOfRange(outWithTag, 0, outWithTag.length - 16);
            java.util.Arrays.fill(outWithTag, (byte) 0);
            return new Wrapped(iv, tag, ct);
        } catch (Exception e) {
            return new Wrapped(new byte[0], new byte[0], new byte[0]);
        } finally {
            // wrapKey is wiped on every path, exceptions included.
            java.util.Arrays.fill(wrapKey, (byte) 0);
        }
    }

    /**
     * unwrap_salt: 对 (iv, tag, ct) 解密回原文。失败 (tag 校验失败等) 返回 null。
     */
    public static byte[] unwrapSalt(byte[] iv, byte[] tag, byte[] ct, String msg, String nonceHex) {
        byte[] wrapKey = wrapKey(msg, nonceHex);
        try {
            // Decryption expects the tag after the ciphertext, so this reverses wrapSalt's split.
            // Null arrays, a different msg/nonce or a tag mismatch all end in null.
            byte[] buf = new byte[ct.length + tag.length];
            System.arraycopy(ct, 0, buf, 0, ct.length);
            System.arraycopy(tag, 0, buf, ct.length, tag.length);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(wrapKey, "AES"), new GCMParameterSpec(128, iv));
            return c.doFinal(buf);
        } catch (Exception e) {
            return null;
        } finally {
            java.util.Arrays.fill(wrapKey, (byte) 0);
        }
    }

    /** 用 key 对 haystack 计算 HMAC-SHA256, 输出小写 hex */
    public static String signHex(byte[] key, String haystack) {
        // A null or empty key and a null haystack all end in "".
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(haystack.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /** 常量时间比较 (避免 String.equals 早停) */
    public static boolean slowEq(String a, String b) {
        // Null on either side gives false, even when both are null. A length mismatch returns at
        // once; equal-length inputs are compared in full without early exit.
        if (a == null || b == null || a.length() != b.length()) return false;
        int diff = 0;
        for (int i = 0; i < a.length(); i++) diff |= a.charAt(i) ^ b.charAt(i);
        return diff == 0;
    }

    /**
     * 从 64 个 hex 字符解析出 32 字节密钥。失败返回空数组。
     */
    public static byte[] keyFromHex(String keyHex) {
        // Same 64-char rule as parseFpHex; the empty result is the failure signal.
        if (keyHex == null || keyHex.length() != 64) return new byte[0];
        try {
            return java.util.HexFormat.of().parseHex(keyHex);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * 用进程内会话密钥密封 key。输出 [0x01][nonce(8)][mac4(4)][ct]; 空输入返回空数组。
     */
    public static byte[] sealKey(byte[] key) {
        // Null or empty input gives an empty array, which openKey also rejects as shorter than 13
        // bytes.
        if (key == null || key.length == 0) return new byte[0];
        // Seals a copy so the caller's array is left untouched; the copy is wiped afterwards.
        byte[] keyCopy = Arrays.copyOf(key, key.length);
        try {
            return sessionSeal(keyCopy);
        } finally {
            Arrays.fill(keyCopy, (byte) 0);
        }
    }

    /**
     * 打开 sealKey 的输出。格式或校验不符时返回空数组。
     */
    public static byte[] openKey(byte[] ct) {
        // An empty result means rejection, since sealKey never seals empty input.
        return sessionOpen(ct);
    }

    // wire 格式 [0x01][nonce(8)][mac4(4)][ct]
    private static byte[] sessionSeal(byte[] pt) {
        // Output size is 13 + pt.length, e.g. a 32-byte key seals to 45 bytes.
        byte[] seq = new byte[SEAL_NONCE];
        RNG.nextBytes(seq);
        byte[] mid = new byte[pt.length];
        byte[] ct = new byte[pt.length];
        // encrypt: pt -> mid(SK1) -> ct(SK2)
        xorStream(SK1, seq, pt, mid);
        // xorStream is its own inverse for a fixed key and seq. sessionOpen therefore undoes these
        // two layers in reverse order (SK2, then SK1) with the same seq.
        xorStream(SK2, seq, mid, ct);
        Arrays.fill(mid, (byte) 0);   // 擦 mid
        // MAC: mac4(SK2, seq, ct)
        byte[] tag = mac4(SK2, seq, ct);
        // The check covers the ciphertext, so sessionOpen can verify before decrypting. Field
        // order must match its offsets: version 0, seq 1..8, check 9..12, ct from 13.
        byte[] out = new byte[1 + seq.length + tag.length + ct.length];
        int p = 0;
        // Must match the 0x01 check in sessionOpen.
        out[p++] = 0x01;  // version tag
        System.arraycopy(seq, 0, out, p, seq.length);
        p += seq.length;
        System.arraycopy(tag, 0, out, p, tag.length);
        p += tag.length;
        System.arraycopy(ct, 0, out, p, ct.length);
        // 擦中间值 (seq/tag/ct)
        Arrays.fill(seq, (byte) 0);
        Arrays.fill(tag, (byte) 0);
        Arrays.fill(ct, (byte) 0);
        return out;
    }

    private static byte[] sessionOpen(byte[] in) {
        // Exactly 13 bytes is accepted and opens to an empty array if the check matches.
        if (in == null || in.length < SEAL_HDR) return new byte[0];
        if ((in[0] & 0xff) != 0x01) return new byte[0];  // 版本不符 - 拒收
        byte[] seq = Arrays.copyOfRange(in, 1, 1 + SEAL_NONCE);
        byte[] tagRx = Arrays.copyOfRange(in, 1 + SEAL_NONCE, SEAL_HDR);
        byte[] ct = Arrays.copyOfRange(in, SEAL_HDR, in.length);
        // verify mac4(SK2, seq, ct) — 常量时间比较
        byte[] tagCalc = mac4(SK2, seq, ct);
        int diff = tagCalc.length == tagRx.length ? 0 : 1;
        if (diff == 0) {
            // Runs over all four bytes with no early exit.
            for (int i = 0; i < tagRx.length; i++) diff |= tagRx[i] ^ tagCalc[i];
        }
        Arrays.fill(tagCalc, (byte) 0);  // 擦临时 tag 重算值
        Arrays.fill(tagRx, (byte) 0);
        if (diff != 0) {
            // 擦 nonce/ciphertext 残留后才返回
            Arrays.fill(seq, (byte) 0);
            Arrays.fill(ct, (byte) 0);
            return new byte[0];
        }
        // decrypt: ct -> mid(SK2) -> pt(SK1)
        byte[] mid = new byte[ct.length];
        byte[] pt = new byte[ct.length];
        // Reverses sessionSeal: the SK2 layer first, then SK1.
        xorStream(SK2, seq, ct, mid);
        xorStream(SK1, seq, mid, pt);
        // 擦 seq/ct/mid 返回
        Arrays.fill(seq, (byte) 0);
        Arrays.fill(ct, (byte) 0);
        Arrays.fill(mid, (byte) 0);
        return pt;
    }

    /** AES-CTR 流密码 (对称)。 */
    private static void xorStream(byte[] k, byte[] seq, byte[] in, byte[] out) {
        try {
            // The 8-byte seq fills the top half of the 16-byte counter block and the low half
            // counts from zero. The keystream depends only on k and seq, so applying the same
            // stream twice restores the input.
            byte[] ctr = Arrays.copyOf(seq, 16);
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(ctr));
            byte[] res = c.doFinal(in);
            System.arraycopy(res, 0, out, 0, res.length);
            Arrays.fill(res, (byte) 0);
        } catch (Exception e) {
            throw new IllegalStateException("AES-CTR unavailable", e);
        }
    }

    /** 4 字节校验值 (对 key + seq + ct 计算) — wire 格式固定。 */
    private static byte[] mac4(byte[] k, byte[] seq, byte[] ct) {
        // HMAC-SHA256 keyed by k over seq, then ct, truncated to its first 4 bytes. Changing the
        // order or algorithm changes every check value, and blobs sealed earlier in this run stop
        // opening.
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(k, "HmacSHA256"));
            mac.update(seq);
            byte[] full = mac.doFinal(ct);
            byte[] out = Arrays.copyOf(full, SEAL_MAC);
            Arrays.fill(full, (byte) 0);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException("HMAC unavailable", e);
        }
    }

    // ===== 认证失败计数 =====

    /**
     * 累加 name 对应的认证失败次数 (null 记为 "unknown")。thread-safe。
     */
    public static int auditFail(String name) {
        String key = name == null ? "unknown" : name;
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent first failures share one
        // counter. Returns the updated count, starting at 1.
        return FAIL_COUNTS.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
    }

    /**
     * 状态快照: "name=count,name=count,..."。
     */
    public static String auditSnapshot() {
        StringBuilder sb = new StringBuilder();
        // Entry order is unspecified and counts may change during iteration. An empty map gives
        // "".
        FAIL_COUNTS.forEach((k, v) -> {
            if (sb.length() > 0) sb.append(',');
            sb.append(k).append('=').append(v.get());
        });
        return sb.toString();
    }

    private VacSessionCrypto() {}
}
