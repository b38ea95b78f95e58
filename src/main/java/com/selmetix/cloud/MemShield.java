/*
 * Keeps secret strings and bytes in memory only in sealed form. Sealing masks the plaintext with
 * two keyed XOR streams under a fresh random nonce and adds a 4-byte tag. Opening checks that tag
 * before removing both layers. The two static keys are shared by every caller and are filled when
 * the class loads. rotateKey replaces the keys so earlier sealed data stops opening, and nuke
 * zeroes them so every later seal or open returns an empty result.
 */
package com.selmetix.cloud;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * MemShield —— 进程内存保护（内存保护罩）。
 *
 * <p>敏感数据在内存里不以明文常驻，常驻态是「双密钥加扰密文」：进程内随机生成的 K1（加扰）
 * 与 K2（完整性），每次类加载时随机生成。读取时仅在极短瞬间解一次密，中间缓冲立即覆写清零。</p>
 *
 * <p>它<b>无法</b>防御具备本机 root 权限的内存抓取（root 可读任一进程内存，包括本模块）。</p>
 */
public final class MemShield {

    private static final int VER = 1;
    private static final int NONCE_LEN = 8;
    private static final int MAC_LEN = 4;
    /**
     * Sealed layout is one version byte, the 8-byte nonce, the 4-byte tag, then ciphertext as long
     * as the plaintext, so sealing the two UTF-8 bytes of "ab" yields 13 + 2 = 15 bytes.
     */
    private static final int HDR = 1 + NONCE_LEN + MAC_LEN; // ver + nonce + mac
    private static final byte[] K1 = new byte[32]; // 加扰密钥
    private static final byte[] K2 = new byte[32]; // 完整性密钥
    private static final SecureRandom RNG = new SecureRandom();
    private static final AtomicLong SEAL_COUNT = new AtomicLong();

    /**
     * Once nuke sets it, nothing clears it; every seal and open path reads it first and returns an
     * empty array.
     */
    private static volatile boolean nuked = false;

    static {
        reseed();
    }

    private MemShield() {}

    /** 随机重生双密钥（初始化 / 轮转时调用），旧密文因密钥变而即刻作废。 */
    private static void reseed() {
        RNG.nextBytes(K1);
        RNG.nextBytes(K2);
        // 额外混入运行时变化量
        long mix = System.nanoTime() ^ Runtime.getRuntime().maxMemory()
                ^ ProcessHandle.current().pid();
        // Folds the eight bytes of mix, least significant first, into K1[0..7] and into K2[31]
        // down to K2[24], so the two keys are altered at opposite ends.
        for (int i = 0; i < 8; i++) {
            K1[i] ^= (byte) (mix >>> (i * 8));
            K2[31 - i] ^= (byte) (mix >>> (i * 8));
        }
    }

    /** 字符串 → 封存字节。 */
    public static byte[] seal(String plain) {
        // Null, empty and post-nuke input all give a zero-length array, which openBytes later
        // rejects because it is shorter than the header.
        if (nuked || plain == null || plain.isEmpty()) return new byte[0];
        byte[] raw = plain.getBytes(StandardCharsets.UTF_8);
        try {
            return sealBytes(raw);
        } finally {
            Arrays.fill(raw, (byte) 0);
        }
    }

    /** 字节 → 封存字节（封存后即可清零原缓冲）。 */
    public static byte[] sealBytes(byte[] plain) {
        if (nuked || plain == null || plain.length == 0) return new byte[0];
        byte[] nonce = new byte[NONCE_LEN];
        RNG.nextBytes(nonce);
        byte[] c = new byte[plain.length];
        xorStream(K1, nonce, plain, c);
        byte[] c2 = new byte[c.length];
        xorStream(K2, nonce, c, c2);
        Arrays.fill(c, (byte) 0);
        // The tag is taken over the final ciphertext, not the plaintext, so openBytes can
        // recompute it from the stored nonce and ciphertext and refuse before decrypting anything.
        byte[] mac = mac4(K2, nonce, c2);
        byte[] out = new byte[HDR + c2.length];
        out[0] = VER;
        System.arraycopy(nonce, 0, out, 1, NONCE_LEN);
        System.arraycopy(mac, 0, out, 1 + NONCE_LEN, MAC_LEN);
        System.arraycopy(c2, 0, out, HDR, c2.length);
        Arrays.fill(nonce, (byte) 0);
        Arrays.fill(mac, (byte) 0);
        Arrays.fill(c2, (byte) 0);
        SEAL_COUNT.incrementAndGet();
        return out;
    }

    /** 直接从封存字节读出字符串（解密瞬间，结束立即丢弃中间缓冲）。 */
    public static String open(byte[] sealed) {
        byte[] raw = openBytes(sealed);
        if (raw.length == 0) return "";
        try {
            return new String(raw, StandardCharsets.UTF_8);
        } finally {
            Arrays.fill(raw, (byte) 0);
        }
    }

    /** 解出字节（返回的明文缓冲由调用方负责 wipe）。 */
    public static byte[] openBytes(byte[] sealed) {
        // Every rejection (short array, wrong version byte, tag mismatch) yields an empty array,
        // so callers cannot tell failure from no value; data sealed before rotateKey fails at the
        // tag check because the tag is recomputed with the new K2.
        if (nuked || sealed == null || sealed.length < HDR) return new byte[0];
        if ((sealed[0] & 0xFF) != VER) return new byte[0];
        byte[] nonce = Arrays.copyOfRange(sealed, 1, 1 + NONCE_LEN);
        byte[] mac = Arrays.copyOfRange(sealed, 1 + NONCE_LEN, HDR);
        byte[] c = Arrays.copyOfRange(sealed, HDR, sealed.length);
        byte[] expect = mac4(K2, nonce, c);
        boolean ok = slowEq(mac, expect);
        Arrays.fill(expect, (byte) 0);
        Arrays.fill(mac, (byte) 0);
        if (!ok) {
            Arrays.fill(nonce, (byte) 0);
            Arrays.fill(c, (byte) 0);
            return new byte[0];
        }
        byte[] dec = new byte[c.length];
        xorStream(K2, nonce, c, dec);
        byte[] plain = new byte[c.length];
        xorStream(K1, nonce, dec, plain);
        Arrays.fill(nonce, (byte) 0);
        Arrays.fill(c, (byte) 0);
        Arrays.fill(dec, (byte) 0);
        return plain;
    }

    /** 读出并转为 char[]（便于用完精确归零）。 */
    public static char[] openChars(byte[] sealed) {
        byte[] raw = openBytes(sealed);
        if (raw.length == 0) return new char[0];
        try {
            // Decoding into a char[] gives the caller a buffer it can zero afterwards, which a
            // String does not allow.
            CharBuffer cb = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(raw));
            char[] chars = new char[cb.remaining()];
            cb.get(chars);
            return chars;
        } finally {
            Arrays.fill(raw, (byte) 0);
        }
    }

    /** 限域取用：把解密后的 char[] 交给调用方 {@code cs}，结束立即归零。 */
    public static void withOpen(byte[] sealed, Consumer<char[]> cs) {
        char[] chars = openChars(sealed);
        try {
            if (cs != null) cs.accept(chars);
        } finally {
            // Runs even if the consumer throws; the consumer must not keep the array, because its
            // contents are zero once this returns.
            wipeChars(chars);
        }
    }

    /** 限域取用（返回值）：{@code f.apply(chars)} 取结果，结束立即归零 chars。 */
    public static <T> T withOpen(byte[] sealed, Function<char[], T> f) {
        char[] chars = openChars(sealed);
        try {
            // A null function yields null; the result must not be or wrap chars itself, since the
            // finally block zeroes chars before the caller sees the result.
            return f == null ? null : f.apply(chars);
        } finally {
            wipeChars(chars);
        }
    }

    /** 归零字节缓冲。 */
    public static void wipe(byte[] b) {
        if (b != null) Arrays.fill(b, (byte) 0);
    }

    /** 归零 char 缓冲。 */
    public static void wipeChars(char[] c) {
        if (c != null) Arrays.fill(c, '\0');
    }

    /** 轮转：重生双密钥，此前封存的数据将无法再打开。 */
    public static void rotateKey() {
        if (nuked) return;
        reseed();
    }

    /** 自毁：归零密钥、置 nuke，此后一切 seal/open 返回空。 */
    public static void nuke() {
        nuked = true;
        Arrays.fill(K1, (byte) 0);
        Arrays.fill(K2, (byte) 0);
        // 再用随机覆盖一次后归零
        RNG.nextBytes(K1);
        RNG.nextBytes(K2);
        Arrays.fill(K1, (byte) 0);
        Arrays.fill(K2, (byte) 0);
    }

    public static boolean isNuked() {
        return nuked;
    }

    public static long sealCount() {
        return SEAL_COUNT.get();
    }

    // ── 原语：keyed 流 + MAC ──

    /** 加扰流：key 与 nonce 轮转索引混合，再与明文异或（加/解密对称）。 */
    private static void xorStream(byte[] k, byte[] nonce, byte[] in, byte[] out) {
        for (int i = 0; i < in.length; i++) {
            byte a = k[i % k.length];
            byte n = nonce[i % nonce.length];
            // The keystream byte depends only on key, nonce and position, so the same call both
            // masks and unmasks; for a = 0x10, n = 0x01, i = 1 it is 0x10 ^ 0x01 ^ 0x83 ^ 0x12 =
            // 0x80.
            int ks = (a & 0xff) ^ (n & 0xff) ^ ((i * 131) & 0xff) ^ ((a + n + i) & 0xff);
            out[i] = (byte) ((in[i] & 0xff) ^ ks);
        }
    }

    /** 轻量 keyed MAC（FNV-1a 混合，4 字节）：key ++ nonce ++ data 折叠。 */
    private static byte[] mac4(byte[] k, byte[] nonce, byte[] data) {
        int h = 0x811c9dc5;
        // Starts from the FNV offset basis and multiplies by the FNV prime after each byte; int
        // overflow wraps, giving the modulo 2^32 arithmetic FNV uses.
        for (byte b : k) h = (h ^ (b & 0xff)) * 0x01000193;
        for (byte b : nonce) h = (h ^ (b & 0xff)) * 0x01000193;
        for (byte b : data) h = (h ^ (b & 0xff)) * 0x01000193;
        return new byte[]{(byte) (h >>> 24), (byte) (h >>> 16), (byte) (h >>> 8), (byte) h};
    }

    /** 恒定时间比较，防 MAC 时序侧信道。 */
    private static boolean slowEq(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) return false;
        int d = 0;
        // Accumulates every byte difference without an early exit, so the loop runs the same
        // length wherever the first mismatch is.
        for (int i = 0; i < a.length; i++) d |= a[i] ^ b[i];
        return d == 0;
    }
}
