/*
 * Tracks whether the running plugin code has been hashed and whether AntiDebug has tripped. verify
 * finds the code source, hashes it and sets ok; rehashIfChanged then reads the contents again only
 * when the file count, total size or newest mtime changes, so periodic callers avoid hashing every
 * time. isOk and failReason combine the stored flag with the live AntiDebug token, so a trip shows
 * up at once, before any rehash. fingerprint and jarSha are getters other code can read.
 */
package com.selmetix.cloud;

import com.selmetix.SelmeTix;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

/**
 * 本地完整性校验：运行中插件 jar 的 SHA-256、本机安装指纹与反调试状态。
 * 授权码是否有效、是否到期只由云面板判定（本类不做任何授权判断）。
 * State is volatile: calls come from the main thread and the async sync thread.
 */
public final class LicenseGuard {

    /**
     * The same constant AntiDebug starts its token with; an equal token means no trip.
     */
    private static final int TOKEN = 1014665698;
    private static volatile boolean ok = false;
    private static volatile String failReason = "未校验";
    private static volatile File source;
    /**
     * Stamp from the last successful hash; empty until then.
     */
    private static volatile String stamp = "";
    private static volatile String jarSha;
    private static volatile String fingerprint;

    private LicenseGuard() {
    }

    /** Hashes the running plugin jar (a class directory is hashed file by file) and checks AntiDebug. */
    public static synchronized boolean verify(SelmeTix plugin) {
        // Cleared first, so a failure at any later step leaves the guard failed.
        ok = false;
        try {
            // The code source becomes a File: the jar, or a directory when classes are loaded from
            // one.
            source = new File(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            return fail("无法定位插件文件");
        }
        // rehash records its own failReason on failure.
        if (!rehash()) return false;
        if (AntiDebug.guardToken() != TOKEN) return fail("反调试: " + AntiDebug.reason());
        failReason = "";
        ok = true;
        return true;
    }

    public static boolean isOk() {
        return ok && AntiDebug.guardToken() == TOKEN;
    }

    public static String failReason() {
        if (ok && AntiDebug.guardToken() != TOKEN) return "反调试: " + AntiDebug.reason();
        return failReason;
    }

    /**
     * Re-hashes when the file's size or mtime changed. False whenever the guard is not ok,
     * including an unchanged but already failed state.
     */
    public static synchronized boolean rehashIfChanged() {
        if (!isOk()) {
            // Moves a live trip into the stored state, so later calls keep failing even if ok is
            // read alone.
            if (ok) fail("反调试: " + AntiDebug.reason());
            return false;
        }
        try {
            // Only a changed stamp leads to reading file contents; an unchanged stamp returns true
            // without hashing.
            if (!stamp(source).equals(stamp)) return rehash();
        } catch (Exception e) {
            return fail("插件文件读取失败: " + e.getMessage());
        }
        return true;
    }

    /** Stable per install: machine, OS user and server directory. Never null. */
    public static String fingerprint() {
        String f = fingerprint;
        if (f == null) {
            // HOSTNAME is tried first, then COMPUTERNAME, then "".
            String host = System.getenv().getOrDefault("HOSTNAME", System.getenv().getOrDefault("COMPUTERNAME", ""));
            String raw = host + "|" + System.getProperty("os.name") + "|" + System.getProperty("os.arch")
                    + "|" + System.getProperty("user.name") + "|" + new File("").getAbsolutePath();
            // Hashed into one hex string and cached after the first call.
            fingerprint = f = CloudCrypto.bodyHash(raw);
        }
        return f;
    }

    /** SHA-256 hex of the running plugin jar; null before a successful hash. */
    public static String jarSha() {
        return jarSha;
    }

    private static boolean fail(String why) {
        ok = false;
        failReason = why;
        return false;
    }

    private static boolean rehash() {
        File src = source;
        try {
            String st = stamp(src);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (Path p : files(src)) {
                // For a directory, each file's relative path, with '/' separators, is hashed
                // before its bytes, so a renamed file changes the hash and the result is the same
                // on every OS.
                if (src.isDirectory()) md.update(src.toPath().relativize(p).toString().replace('\\', '/').getBytes(StandardCharsets.UTF_8));
                try (InputStream in = Files.newInputStream(p)) {
                    byte[] buf = new byte[65536];
                    // read returns -1 at end of stream, which ends the loop.
                    for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
                }
            }
            jarSha = HexFormat.of().formatHex(md.digest());
            // The stamp is updated only after a complete hash, so a failed read gets retried.
            stamp = st;
            return true;
        } catch (Exception e) {
            return fail("插件文件读取失败: " + e.getMessage());
        }
    }

    private static List<Path> files(File src) throws Exception {
        if (!src.isDirectory()) return List.of(src.toPath());
        try (Stream<Path> s = Files.walk(src.toPath())) {
            // Sorted, so walk order cannot change the hash.
            return s.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private static String stamp(File src) throws Exception {
        long size = 0, mtime = 0;
        List<Path> fs = files(src);
        for (Path p : fs) {
            size += Files.size(p);
            mtime = Math.max(mtime, Files.getLastModifiedTime(p).toMillis());
        }
        // Example: 3 files totaling 1200 bytes with newest mtime 5000 ms give "3:1200:5000".
        return fs.size() + ":" + size + ":" + mtime;
    }
}
