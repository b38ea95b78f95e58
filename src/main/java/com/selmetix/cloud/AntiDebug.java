/*
 * Looks for a debugger or agent in two ways: JVM launch arguments are scanned once at class load,
 * then a daemon watchdog rescans them every five seconds along with live thread names. The first
 * finding flips the shared token for good, clears MemShield and runs the registered callback once.
 * Other classes such as LicenseGuard poll guardToken to learn the state.
 */
package com.selmetix.cloud;

import java.lang.management.ManagementFactory;
import java.util.Locale;

/**
 * 反调试：JVM 带调试器/Agent 启动参数或运行中出现 JDWP 线程即视为调试/转储环境。
 * 触发后令牌失效（不可恢复）、MemShield 清空，并调用 onTrip 一次。
 */
public final class AntiDebug {

    private static final int TOKEN = 1014665698;
    /**
     * Starts equal to TOKEN; trip sets its bitwise complement, which can never equal TOKEN, and no
     * code sets it back.
     */
    private static volatile int token = TOKEN;
    private static volatile String reason = "";
    private static volatile Runnable onTrip;
    private static Thread watchdog;

    static {
        // Runs on first use of the class, before any setOnTrip call is possible, so a trip found
        // here records the reason with no callback.
        String r = scanArgs();
        if (r != null) trip(r);
    }

    private AntiDebug() {
    }

    /** Cheap: a volatile read. Equals 1014665698 only while nothing has tripped. */
    public static int guardToken() {
        return token;
    }

    public static String reason() {
        return reason;
    }

    public static void setOnTrip(Runnable r) {
        onTrip = r;
    }

    /** Idempotent: one daemon thread per class loader, however often the suite reloads. */
    public static synchronized void startWatchdog() {
        if (watchdog != null && watchdog.isAlive()) return;
        watchdog = new Thread(() -> {
            // The loop ends after a trip, so the thread exits; an interrupt also ends it.
            while (token == TOKEN) {
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    return;
                }
                String r = scanArgs();
                // Threads are scanned only when the arguments are clean, since one reason is
                // enough.
                if (r == null) r = scanThreads();
                if (r != null) trip(r);
            }
        }, "SelmeTix-AntiDebug");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    private static String scanArgs() {
        try {
            for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                String l = a.toLowerCase(Locale.ROOT);
                if (l.startsWith("-agentlib") || l.startsWith("-agentpath") || l.startsWith("-javaagent")
                        || l.startsWith("-xrunjdwp") || l.startsWith("-xdebug")) {
                    // Splitting on '=' or ':' keeps only the option name, so
                    // "-agentlib:jdwp=transport=dt_socket" reports "-agentlib".
                    return "jvm arg " + a.split("[=:]")[0];
                }
            }
        } catch (Throwable ignored) {
        }
        // Also reached when reading arguments fails; a failure counts as no finding.
        return null;
    }

    /** A debugger attached after start shows up as the JDWP agent's threads. */
    private static String scanThreads() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("JDWP")) return "debugger thread " + t.getName();
        }
        return null;
    }

    private static synchronized void trip(String why) {
        // Together with synchronized, this records only the first reason and runs the callback at
        // most once, even if class load and the watchdog both detect.
        if (token != TOKEN) return;
        reason = why;
        token = ~TOKEN;
        MemShield.nuke();
        Runnable r = onTrip;
        if (r != null) {
            try {
                // Callback exceptions are swallowed so the trip itself always completes.
                r.run();
            } catch (Throwable ignored) {
            }
        }
    }
}
