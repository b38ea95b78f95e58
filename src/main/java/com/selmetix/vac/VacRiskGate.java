/*
 * Tracks each player's heartbeats, session problems and payload hashes in memory, and returns a
 * risk code string when a limit trips, or null when none does. Each entry point lazily creates the
 * player's Track in a concurrent map, so the first call for a player starts from zeroed counters.
 * forget and wipe drop that state. A separate fingerprint map stores lower-cased keys with an
 * absolute expiry time in epoch milliseconds.
 */
package com.selmetix.vac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gate de risc per jucator: burst si interval heartbeat, payload ESP static,
 * rebuild de sesiune si blacklist de amprente cu expirare.
 */
public final class VacRiskGate {

    /**
     * Per-player counters; gaps keeps the newest 12 inter-beat intervals in ms, and gapN counts
     * filled slots until the buffer is full.
     */
    private static final class Track {
        final long[] gaps = new long[12];
        int gapN;
        long lastBeatMs;
        int beatsWindow;
        long windowStartMs;
        int staticHits;
        String lastPayloadHash = "";
        int rebuilds;
        long rebuildWindowStart;
    }

    private final Map<UUID, Track> tracks = new ConcurrentHashMap<>();
    private final Map<String, Long> fpBlacklist = new ConcurrentHashMap<>();

    public void forget(UUID uuid) { tracks.remove(uuid); }

    public void noteSessionIssue(UUID uuid) {
        Track t = tracks.computeIfAbsent(uuid, k -> new Track());
        long now = System.currentTimeMillis();
        // Rebuilds are counted in a 120 s window that restarts when unset or stale; issues at 0 s
        // and 100 s give 2, and a third at 250 s restarts the count at 1.
        if (t.rebuildWindowStart == 0 || now - t.rebuildWindowStart > 120_000L) {
            t.rebuildWindowStart = now;
            t.rebuilds = 0;
        }
        t.rebuilds++;
    }

    public boolean isFpBanned(String fp) {
        if (fp == null || fp.isEmpty()) return false;
        // Keys are lower-cased on both ban and lookup, so fingerprints match case-insensitively;
        // expired entries stay in the map but no longer count.
        Long until = fpBlacklist.get(fp.toLowerCase());
        return until != null && System.currentTimeMillis() < until;
    }

    public void banFp(String fp, long ms) {
        if (fp == null || fp.isEmpty()) return;
        // Bans last at least 60 s, so banFp(fp, 5_000) still bans for a minute; banning again
        // overwrites the earlier expiry.
        fpBlacklist.put(fp.toLowerCase(), System.currentTimeMillis() + Math.max(60_000L, ms));
    }

    /** Heartbeat: rebuild, burst si interval robotic. NULL = ok. */
    public String onBeat(UUID uuid, int burstMax, double minStdevMs, int rebuildMax) {
        Track t = tracks.computeIfAbsent(uuid, k -> new Track());
        long now = System.currentTimeMillis();
        // Checked before any window counting; the rebuild count only resets through a later
        // noteSessionIssue outside its window, forget or wipe.
        if (t.rebuilds >= rebuildMax) return "risk_rebuild";
        if (t.windowStartMs == 0 || now - t.windowStartMs > 10_000L) {
            t.windowStartMs = now;
            t.beatsWindow = 0;
        }
        t.beatsWindow++;
        // Returns before lastBeatMs is updated, so flooded beats add no gap samples.
        if (t.beatsWindow > burstMax) return "risk_flood";

        if (t.lastBeatMs > 0) {
            long gap = now - t.lastBeatMs;
            // Fills the buffer first, then shifts it left by one and writes the newest gap at the
            // end.
            if (t.gapN < t.gaps.length) t.gaps[t.gapN++] = gap;
            else {
                System.arraycopy(t.gaps, 1, t.gaps, 0, t.gaps.length - 1);
                t.gaps[t.gaps.length - 1] = gap;
            }
            // Needs at least 8 gaps, i.e. 9 beats; gaps of exactly 1000 ms each give sd 0, which
            // any positive minStdevMs flags as robotic.
            if (t.gapN >= 8) {
                double sd = stdev(t.gaps, Math.min(t.gapN, t.gaps.length));
                if (sd >= 0 && sd < minStdevMs) return "risk_robot_interval";
            }
        }
        t.lastBeatMs = now;
        return null;
    }

    /** ESP: acelasi hash dintr-un client/sesiune repetat = ESP reeditat identic. */
    public String onEsp(UUID uuid, String payloadHash, int maxSame) {
        if (payloadHash == null || payloadHash.isEmpty()) return null;
        Track t = tracks.computeIfAbsent(uuid, k -> new Track());
        // staticHits counts repeats after the first sighting; with maxSame 3 the fourth identical
        // hash in a row is flagged, and a different hash resets it.
        if (payloadHash.equals(t.lastPayloadHash)) {
            t.staticHits++;
            if (t.staticHits >= maxSame) return "risk_static_payload";
        } else {
            t.staticHits = 0;
            t.lastPayloadHash = payloadHash;
        }
        return null;
    }

    private static double stdev(long[] a, int n) {
        // Population standard deviation; -1 marks fewer than two samples, which onBeat skips
        // through its sd >= 0 test.
        if (n < 2) return -1;
        double m = 0;
        for (int i = 0; i < n; i++) m += a[i];
        m /= n;
        double s = 0;
        for (int i = 0; i < n; i++) s += (a[i] - m) * (a[i] - m);
        return Math.sqrt(s / n);
    }

    public void wipe() { tracks.clear(); }
}
