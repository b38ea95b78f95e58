/*
 * Connects the server to a client-side mod over one plugin-message channel. The client says hello,
 * the server checks its jar hash against an authority off the main thread, then obtains a
 * cloud-issued session key and accepts signed heartbeats and detection reports. Verified players
 * are tracked in several UUID-keyed concurrent maps that forget and wipeSession keep in step, and
 * two repeating tasks expire stale sessions and rotate keys before they expire. Session packets
 * must carry a fresh timestamp, the current salt id, a strictly increasing sequence and a matching
 * signature; otherwise punishSession reports, blacklists or soft-recovers the session. Detection
 * reports are mapped to feature keys and handed to per-feature checks, and a restrict or kick mode
 * handles players without a live session.
 */
package com.selmetix.vac;

import com.selmetix.SelmeTix;
import com.selmetix.check.impl.FreeCamCheck;
import com.selmetix.check.impl.FullbrightCheck;
import com.selmetix.check.impl.GlowEspCheck;
import com.selmetix.check.impl.MeteorClientCheck;
import com.selmetix.check.impl.StorageEspCheck;
import com.selmetix.check.impl.XrayCheck;
import com.selmetix.cloud.GuardianUiAuthority;
import com.selmetix.cloud.MemShield;
import com.selmetix.data.PlayerData;
import com.selmetix.util.MessageUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * VAC 客户端桥接：通过插件消息通道与 GuardianUI 客户端交换 hello/beat/esp/cfg/会话数据。
 */
public final class VacBridge implements PluginMessageListener, Listener {

    /**
     * Registered for both incoming and outgoing messages in the constructor; every packet in
     * either direction starts with a varint-length type string.
     */
    public static final String CHANNEL = "selmetix:vac";

    /** 云端下发的客户端会话 */
    private static final class Session {
        /**
         * An empty salt id is how the checks in this class recognise "no usable session";
         * wipeSession resets it to empty rather than removing the object.
         */
        String saltId = "";
        /**
         * Holds the bound session key only in sealed form; verifySessionPacket opens it for each
         * packet and zeroes the opened copy afterwards.
         */
        byte[] keySeal = new byte[0];
        /**
         * Absolute expiry in epoch milliseconds, taken from the cloud response or else now plus
         * the TTL.
         */
        long expMs;
        /**
         * Highest sequence accepted so far, starting at the cloud's seq_base; a packet must carry
         * a larger value to be accepted.
         */
        long lastSeq;
        /**
         * Epoch-millisecond time at which tickRotateSessions requests a new key, with per-session
         * jitter.
         */
        long nextRotateAt;
        /**
         * Last jar hash seen; reused as the hash for rotations and soft recovery, and passed for
         * esp packets although only heartbeats sign it.
         */
        String lastSha = "";
        int rotateSec = 180;
        String deviceFp = "";
        /**
         * Counts accepted heartbeats; the beat handler uses it to resend cfg on the first and
         * every fourth beat.
         */
        int beatCount;
    }

    private final SelmeTix plugin;
    /**
     * ThreadLocalRandom.current() is bound to the thread that calls it; this instance is used from
     * nextRotateAtMs inside main-thread tasks.
     */
    private final ThreadLocalRandom rng = ThreadLocalRandom.current();
    /**
     * UUIDs that passed the hello jar check; beat, cfg_req and rotate_req packets from anyone not
     * in this set are ignored.
     */
    private final Set<UUID> clients = ConcurrentHashMap.newKeySet();
    /**
     * Join time per player for the grace period; forget leaves it alone, so a session failure does
     * not restart the grace window.
     */
    private final Map<UUID, Long> joinAt = new ConcurrentHashMap<>();
    /**
     * Last restrict-mode chat warning time, used to warn at most once every 15 seconds.
     */
    private final Map<UUID, Long> lastWarnAt = new ConcurrentHashMap<>();
    /**
     * Build string reported at hello; later beats must report the same build or are punished as
     * build_changed.
     */
    private final Map<UUID, String> lastBuild = new ConcurrentHashMap<>();
    /**
     * Time of the last accepted heartbeat (or hello), compared against heartbeat-timeout-sec.
     */
    private final Map<UUID, Long> lastBeatAt = new ConcurrentHashMap<>();
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Device fingerprint, stored only when exactly 64 characters; used to bind session keys and
     * for risk blacklisting.
     */
    private final Map<UUID, String> deviceFps = new ConcurrentHashMap<>();
    /**
     * When a fresh session was last requested from a hello; a second hello within 8 seconds while
     * a live session exists skips reissuing.
     */
    private final Map<UUID, Long> lastSessionIssueAt = new ConcurrentHashMap<>();

    /** bad_sig / bad_salt_id 已进行的会话软恢复次数 */
    private final Map<UUID, Integer> softBadSig = new ConcurrentHashMap<>();

    /**
     * Receives per-player beat and esp events and holds banned fingerprints; any risk key it
     * returns is passed to punishSession.
     */
    private final VacRiskGate riskGate = new VacRiskGate();

    /**
     * Registers the channel in both directions and this object as event listener, then starts two
     * repeating main-thread tasks: tickRequireMod every 40 ticks and tickRotateSessions every 100
     * ticks, i.e. 2 s and 5 s at the normal 20 ticks per second.
     */
    public VacBridge(SelmeTix plugin) {
        this.plugin = plugin;
        Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
        Bukkit.getMessenger().registerIncomingPluginChannel(plugin, CHANNEL, this);
        Bukkit.getPluginManager().registerEvents(this, plugin);
        Bukkit.getScheduler().runTaskTimer(plugin, this::tickRequireMod, 40L, 40L);
        Bukkit.getScheduler().runTaskTimer(plugin, this::tickRotateSessions, 100L, 100L);
    }

    public void shutdown() {
        // Unregister errors are swallowed so the cleanup below still runs; each session's key
        // material is wiped before the map is cleared.
        try {
            Bukkit.getMessenger().unregisterIncomingPluginChannel(plugin, CHANNEL, this);
            Bukkit.getMessenger().unregisterOutgoingPluginChannel(plugin, CHANNEL);
        } catch (Throwable ignored) {}
        for (Session s : sessions.values()) wipeSession(s);
        sessions.clear();
        clients.clear();
        joinAt.clear();
        lastBuild.clear();
        lastBeatAt.clear();
        lastWarnAt.clear();
        deviceFps.clear();
        riskGate.wipe();
    }

    /**
     * A player counts as having the mod only when all hold: listed in clients, a session with salt
     * id and sealed key, not past expiry, and a heartbeat within the timeout. Players the
     * compatibility hook reports as Bedrock always count. The timeout is at least 15 s; a
     * configured 10 becomes 15, so a beat 14 s old still passes.
     */
    public boolean hasVacMod(Player player) {
        if (player == null) return false;
        if (plugin.getGeyserCompat() != null && plugin.getGeyserCompat().isBedrock(player)) return true;
        if (!clients.contains(player.getUniqueId())) return false;
        Session s = sessions.get(player.getUniqueId());
        if (s == null || s.saltId.isEmpty() || s.keySeal.length == 0) return false;
        if (System.currentTimeMillis() > s.expMs) return false;
        Long beat = lastBeatAt.get(player.getUniqueId());
        if (beat == null) return false;
        int timeout = Math.max(15, plugin.getConfig().getInt("checks.client_mod.heartbeat-timeout-sec", 50));
        return System.currentTimeMillis() - beat <= timeout * 1000L;
    }

    /**
     * Clears every per-player map except joinAt and wipes the removed session's key; onQuit
     * removes joinAt separately.
     */
    public void forget(Player player) {
        if (player == null) return;
        UUID id = player.getUniqueId();
        clients.remove(id);
        lastWarnAt.remove(id);
        lastBuild.remove(id);
        lastBeatAt.remove(id);
        deviceFps.remove(id);
        lastSessionIssueAt.remove(id);
        softBadSig.remove(id);
        riskGate.forget(id);
        wipeSession(sessions.remove(id));
    }

    /**
     * Accepts null so callers can pass the result of Map.remove directly; the sealed key bytes are
     * wiped before the array reference is replaced.
     */
    private static void wipeSession(Session s) {
        if (s == null) return;
        MemShield.wipe(s.keySeal);
        s.keySeal = new byte[0];
        s.saltId = "";
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Join time starts the grace period that pastGrace reads.
        joinAt.put(e.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        joinAt.remove(e.getPlayer().getUniqueId());
        forget(e.getPlayer());
    }

    /**
     * Runs at HIGH priority and skips already-cancelled events, cancelling the break only for
     * restricted players.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (!isRestricted(e.getPlayer())) return;
        e.setCancelled(true);
        MessageUtil.send(e.getPlayer(), "&c[VAC] &7未检测到可信客户端，已禁止破坏。请安装 GuardianUI。");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent e) {
        // Only the case where the damaging entity itself is a player is restricted.
        if (!(e.getDamager() instanceof Player p)) return;
        if (!isRestricted(p)) return;
        e.setCancelled(true);
        MessageUtil.send(p, "&c[VAC] &7未检测到可信客户端，已禁止攻击。请安装 GuardianUI。");
    }

    /**
     * Restriction applies only in restrict mode, to players without either bypass permission,
     * without a live mod session, and past the grace period.
     */
    private boolean isRestricted(Player p) {
        if (p == null || p.hasPermission("selmetix.bypass") || p.hasPermission("selmetix.vac.bypass")) return false;
        if (!"restrict".equals(requireMode())) return false;
        if (hasVacMod(p)) return false;
        return pastGrace(p);
    }

    /**
     * Runs in two passes. The first drops any client whose heartbeat timed out or whose session is
     * missing, cleared or expired, in every mode, and disconnects it only in kick mode. The
     * second, skipped when the mode is off, kicks or warns every online player without a live
     * session once the grace period has passed.
     */
    private void tickRequireMod() {
        long now = System.currentTimeMillis();
        int hbTimeout = Math.max(15, plugin.getConfig().getInt("checks.client_mod.heartbeat-timeout-sec", 50));
        // Iterates over a copy because entries are removed from clients inside the loop.
        for (UUID id : Set.copyOf(clients)) {
            Long beat = lastBeatAt.get(id);
            Session s = sessions.get(id);
            boolean alive = beat != null
                    && now - beat <= hbTimeout * 1000L
                    && s != null
                    && !s.saltId.isEmpty()
                    && now <= s.expMs;
            if (alive) continue;
            clients.remove(id);
            lastBeatAt.remove(id);
            wipeSession(sessions.remove(id));
            Player p = Bukkit.getPlayer(id);
            if (p != null && p.isOnline() && "kick".equals(requireMode()) && !p.hasPermission("selmetix.bypass") && !p.hasPermission("selmetix.vac.bypass")) {
                p.kickPlayer(MessageUtil.color("&c[VAC] 客户端会话/心跳失效，请确认官方 GuardianUI。"));
            }
        }
        String mode = requireMode();
        if ("off".equals(mode)) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("selmetix.bypass") || p.hasPermission("selmetix.vac.bypass")) continue;
            if (plugin.getGeyserCompat() != null && plugin.getGeyserCompat().isBedrock(p)) continue;
            if (hasVacMod(p)) continue;
            if (!pastGrace(p)) continue;
            if ("kick".equals(mode)) {
                p.kickPlayer(MessageUtil.color("&c[VAC] 请安装官方 GuardianUI 客户端后再进入。"));
            } else if ("restrict".equals(mode)) {
                Long last = lastWarnAt.get(p.getUniqueId());
                // Warns at most once per 15 seconds per player, e.g. a warning at 0 s means the
                // next one comes no earlier than just after 15 s.
                if (last == null || now - last > 15_000L) {
                    lastWarnAt.put(p.getUniqueId(), now);
                    MessageUtil.send(p, "&c[VAC] &7未检测到可信客户端，部分操作已受限。请安装 GuardianUI。");
                }
            }
        }
    }

    /**
     * Rotation is due when the jittered rotation time has passed or the session is within 30 s of
     * expiry, whichever comes first; with expiry at 240 s and nextRotateAt at 250 s, rotation
     * starts at 210 s.
     */
    private void tickRotateSessions() {
        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!clients.contains(p.getUniqueId())) continue;
            Session s = sessions.get(p.getUniqueId());
            if (s == null || s.saltId.isEmpty()) continue;
            if (now < s.nextRotateAt && now < s.expMs - 30_000L) continue;
            String sha = s.lastSha;
            String build = lastBuild.getOrDefault(p.getUniqueId(), "");
            // Sessions with no recorded 64-character hash are not rotated here and simply run to
            // expiry.
            if (sha.length() == 64) issueOrRotateSession(p, sha, build, true);
        }
    }

    /**
     * With no recorded join time it returns false, so such players are never restricted or kicked
     * by the grace-dependent paths. With grace 40 s, a player who joined 39 s ago is still in
     * grace.
     */
    private boolean pastGrace(Player p) {
        Long joined = joinAt.get(p.getUniqueId());
        if (joined == null) return false;
        int grace = plugin.getConfig().getInt("checks.client_mod.grace-sec", 40);
        return System.currentTimeMillis() - joined >= grace * 1000L;
    }

    /**
     * Returns "off" when the feature is disabled or the key is missing; other values are
     * lower-cased, and only "kick" and "restrict" trigger actions elsewhere.
     */
    private String requireMode() {
        if (!plugin.getConfig().getBoolean("checks.client_mod.enabled", true)) return "off";
        String m = plugin.getConfig().getString("checks.client_mod.require", "off");
        return m == null ? "off" : m.toLowerCase();
    }

    /**
     * Allowed clock difference for packet timestamps, clamped to 2–30 s with a default of 5 s.
     */
    private int skewSec() {
        return Math.max(2, Math.min(30, plugin.getConfig().getInt("checks.client_mod.beat-skew-sec", 5)));
    }

    /**
     * Rotation interval clamped to 60–300 s, default 180 s.
     */
    private int rotateSecCfg() {
        return Math.max(60, Math.min(300, plugin.getConfig().getInt("checks.client_mod.session-rotate-sec", 180)));
    }

    /**
     * Jitter range clamped to 0–90 s, default 40 s.
     */
    private int rotateJitterSec() {
        return Math.max(0, Math.min(90, plugin.getConfig().getInt("checks.client_mod.rotate-jitter-sec", 40)));
    }

    /**
     * Adds a uniform random offset in [-j, j] seconds and enforces a 60 s minimum; base 180 with j
     * 40 lands 140–220 s from now, base 60 with j 40 lands 60–100 s.
     */
    private long nextRotateAtMs(int baseSec) {
        int j = rotateJitterSec();
        int jitter = j <= 0 ? 0 : rng.nextInt(-j, j + 1);
        long sec = Math.max(60, baseSec + jitter);
        return System.currentTimeMillis() + sec * 1000L;
    }

    private boolean riskEnabled() {
        return plugin.getConfig().getBoolean("checks.client_mod.risk-enabled", true);
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Dispatches on the leading type string case-insensitively; unknown types are ignored.
        // Trailing fields are read only while bytes remain, so shorter packets get defaults. Any
        // read error, such as a truncated required field or an oversized string, is caught and
        // only logged.
        if (!CHANNEL.equals(channel) || player == null || message == null) return;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            String type = readUtf(in);
            if ("hello".equalsIgnoreCase(type)) {
                String version = readUtf(in);
                // Optional fields follow the version in the order caps, sha, build, fingerprint;
                // build falls back to the version string.
                String caps = in.available() > 0 ? readUtf(in) : "";
                String sha = in.available() > 0 ? readUtf(in) : "";
                String build = in.available() > 0 ? readUtf(in) : version;
                String fp = in.available() > 0 ? readUtf(in) : "";
                if (sha == null) sha = "";
                sha = sha.trim().toLowerCase();
                if (build == null) build = "";
                fp = fp == null ? "" : fp.trim().toLowerCase();
                final String shaF = sha;
                final String verF = version;
                final String capsF = caps;
                final String buildF = build;
                final String fpF = fp;
                // The jar check may block, so it runs off the main thread and its result is
                // applied back on the main thread after an online check.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    boolean ok = verifyOfficialClient(player, shaF, buildF);
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (!player.isOnline()) return;
                        if (!ok) {
                            plugin.getLogger().warning("[VAC] " + player.getName() + " GuardianUI 未通过官网权威校验 sha=" + (shaF.length() >= 8 ? shaF.substring(0, 8) : shaF));
                            forget(player);
                            if ("kick".equals(requireMode())) {
                                player.kickPlayer(MessageUtil.color("&c[VAC] GuardianUI 非官网原版或已篡改，请到 https://client-portal.example/download.php 重新下载。"));
                            } else {
                                MessageUtil.send(player, "&c[VAC] &7GuardianUI 未通过官网校验，请重新下载官方客户端。");
                            }
                            return;
                        }
                        // A banned 64-character fingerprint ends the session even though the jar
                        // check passed.
                        if (fpF.length() == 64 && riskGate.isFpBanned(fpF)) {
                            punishSession(player, "fp_blacklist");
                            return;
                        }
                        long nowMs = System.currentTimeMillis();
                        Long last = lastSessionIssueAt.get(player.getUniqueId());
                        Session existing = sessions.get(player.getUniqueId());
                        boolean hadSession = existing != null
                                && existing.saltId != null && !existing.saltId.isEmpty()
                                && existing.keySeal != null && existing.keySeal.length > 0
                                && System.currentTimeMillis() < existing.expMs;
                        // A repeat hello within 8 s while a valid session exists only refreshes
                        // tracking state and resends cfg, avoiding a second cloud issue request.
                        if (last != null && nowMs - last < 8000L && hadSession) {
                            plugin.getLogger().info("[VacSession] " + player.getName() + " skip duplicate hello (" + (nowMs - last) + "ms)");
                            clients.add(player.getUniqueId());
                            lastBuild.put(player.getUniqueId(), buildF);
                            lastBeatAt.put(player.getUniqueId(), System.currentTimeMillis());
                            if (fpF.length() == 64) {
                                deviceFps.put(player.getUniqueId(), fpF);
                            }
                            sendCfg(player);
                            return;
                        }
                        // Fresh path: records the issue time, resets the soft-recovery counter and
                        // wipes any previous session before requesting a new one; a fingerprint
                        // that is not 64 characters clears any stored one so the new key is not
                        // bound to stale data.
                        lastSessionIssueAt.put(player.getUniqueId(), nowMs);
                        softBadSig.remove(player.getUniqueId());
                        wipeSession(sessions.remove(player.getUniqueId()));
                        clients.add(player.getUniqueId());
                        lastBuild.put(player.getUniqueId(), buildF);
                        lastBeatAt.put(player.getUniqueId(), System.currentTimeMillis());
                        if (fpF.length() == 64) {
                            deviceFps.put(player.getUniqueId(), fpF);
                        } else {
                            deviceFps.remove(player.getUniqueId());
                        }
                        plugin.getLogger().info("[VAC] " + player.getName() + " hello ver=" + verF + " build=" + buildF + " caps=" + capsF + " auth=ok fp=" + (fpF.length() >= 8 ? fpF.substring(0, 8) : "-"));
                        // issueOrRotateSession returns before the session is stored; until the
                        // cloud reply is applied, verifySessionPacket treats the player as having
                        // no session.
                        issueOrRotateSession(player, shaF, buildF, false);
                        sendCfg(player);
                    });
                });
            } else if ("rotate_req".equalsIgnoreCase(type)) {
                if (!clients.contains(player.getUniqueId())) return;
                // Requires a live session and an old salt of exactly 64 characters before
                // trimming; the lower-cased value is passed on as the sha argument of a rotation
                // request.
                String oldSalt = in.available() > 0 ? readUtf(in) : "";
                String build = in.available() > 0 ? readUtf(in) : lastBuild.getOrDefault(player.getUniqueId(), "");
                Session sess = sessions.get(player.getUniqueId());
                if (sess == null || sess.saltId.isEmpty()) return;
                if (oldSalt == null || oldSalt.length() != 64) return;
                final String oldSaltF = oldSalt.trim().toLowerCase();
                final String buildF = build == null ? "" : build.trim();
                issueOrRotateSession(player, oldSaltF, buildF, true);
            } else if ("cfg_req".equalsIgnoreCase(type)) {
                if (!clients.contains(player.getUniqueId())) return;
                sendCfg(player);
            } else if ("beat".equalsIgnoreCase(type)) {
                if (!clients.contains(player.getUniqueId())) return;
                // Field order is sha, build, timestamp, sequence, salt id, signature; each long is
                // read only when 8 bytes remain, so a missing timestamp becomes 0 and fails the
                // skew check.
                String sha = in.available() > 0 ? readUtf(in) : "";
                String build = in.available() > 0 ? readUtf(in) : "";
                long ts = in.available() >= 8 ? in.readLong() : 0L;
                long seq = in.available() >= 8 ? in.readLong() : 0L;
                String saltId = in.available() > 0 ? readUtf(in) : "";
                String sig = in.available() > 0 ? readUtf(in) : "";
                String knownBuild = lastBuild.getOrDefault(player.getUniqueId(), "");
                // The 64-character length test runs before trimming and lower-casing.
                if (sha == null || sha.length() != 64) {
                    punishSession(player, "bad_sha");
                    return;
                }
                // Builds are compared only when one was recorded at hello.
                if (!knownBuild.isEmpty() && build != null && !knownBuild.equals(build.trim())) {
                    punishSession(player, "build_changed");
                    return;
                }
                final String shaF = sha.trim().toLowerCase();
                final String buildF = build == null ? knownBuild : build.trim();
                // verifySessionPacket punishes its own failures, so the handler only needs to
                // return.
                if (!verifySessionPacket(player, shaF, buildF, ts, seq, saltId, sig, "beat")) return;
                if (riskEnabled()) {
                    String riskKey = riskGate.onBeat(
                            player.getUniqueId(),
                            plugin.getConfig().getInt("checks.client_mod.risk-flood-per-10s", 5),
                            plugin.getConfig().getDouble("checks.client_mod.risk-robot-stdev-ms", 20.0),
                            plugin.getConfig().getInt("checks.client_mod.risk-rebuild-per-2min", 5));
                    if (riskKey != null) {
                        punishSession(player, riskKey);
                        return;
                    }
                }
                // Heartbeat time is updated only after the signature and risk checks pass, so a
                // rejected beat does not keep hasVacMod true.
                lastBeatAt.put(player.getUniqueId(), System.currentTimeMillis());
                Session bs = sessions.get(player.getUniqueId());
                if (bs != null) {
                    bs.lastSha = shaF;
                    bs.beatCount++;
                    // For example, beats 1, 4, 8 and 12 resend cfg, while beats 2, 3 and 5 do not.
                    if (bs.beatCount == 1 || bs.beatCount % 4 == 0) {
                        sendCfg(player);
                    }
                }
                final String shaAsync = shaF;
                final String buildAsync = buildF;
                // Every accepted beat re-checks the hash against the authority off the main
                // thread; only a failed check returns to the main thread to punish as jar_tamper.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    if (verifyOfficialClient(player, shaAsync, buildAsync)) return;
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (player.isOnline()) punishSession(player, "jar_tamper");
                    });
                });
            } else if ("esp".equalsIgnoreCase(type)) {
                // Requires a live session through hasVacMod, stricter than membership in clients.
                // Feature and block count are mandatory; if they are missing, the read throws and
                // the outer catch drops the packet.
                if (!hasVacMod(player)) return;
                String feature = readUtf(in);
                int blocks = in.readInt();
                String meta = in.available() > 0 ? readUtf(in) : "";
                long ts = in.available() >= 8 ? in.readLong() : 0L;
                long seq = in.available() >= 8 ? in.readLong() : 0L;
                String saltId = in.available() > 0 ? readUtf(in) : "";
                String sig = in.available() > 0 ? readUtf(in) : "";
                Session es = sessions.get(player.getUniqueId());
                String sha = es != null ? es.lastSha : "";
                String build = lastBuild.getOrDefault(player.getUniqueId(), "");
                // The signed kind string covers feature, block count and meta, e.g. "esp|xray|12|"
                // for an empty meta; the hash argument is not part of the signed message for
                // non-beat kinds.
                String kind = "esp|" + feature + "|" + blocks + "|" + (meta == null ? "" : meta);
                if (!verifySessionPacket(player, sha, build, ts, seq, saltId, sig, kind)) return;
                if (riskEnabled()) {
                    // The gate receives feature and meta lower-cased together, with
                    // risk-static-esp-hits (default 15) as its threshold; a non-null result
                    // punishes instead of handling the report.
                    String fp = (feature + "|" + (meta == null ? "" : meta)).toLowerCase();
                    int staticHits = plugin.getConfig().getInt("checks.client_mod.risk-static-esp-hits", 15);
                    String riskKey = riskGate.onEsp(player.getUniqueId(), fp, staticHits);
                    if (riskKey != null) {
                        punishSession(player, riskKey);
                        return;
                    }
                }
                handleEsp(player, feature, blocks, meta);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[VAC] bad packet from " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Checks run in a fixed order, each failure punishing with its own reason: session present,
     * not expired, timestamp within skew, salt id equal, sequence above lastSeq, then signature.
     * lastSeq advances only after the signature matches, so a packet with a bad signature and a
     * high sequence cannot block later genuine ones. With a 5 s skew, a timestamp 6000 ms off
     * fails as bad_ts.
     */
    private boolean verifySessionPacket(Player player, String sha, String build, long ts, long seq, String saltId, String sig, String kind) {
        Session s = sessions.get(player.getUniqueId());
        if (s == null || s.saltId.isEmpty() || s.keySeal.length == 0) {
            punishSession(player, "no_session");
            return false;
        }
        long now = System.currentTimeMillis();
        if (now > s.expMs) {
            punishSession(player, "session_expired");
            return false;
        }
        long skewMs = skewSec() * 1000L;
        if (Math.abs(now - ts) > skewMs) {
            punishSession(player, "bad_ts");
            return false;
        }
        if (saltId == null || !s.saltId.equals(saltId)) {
            punishSession(player, "bad_salt_id");
            return false;
        }
        if (seq <= s.lastSeq) {
            punishSession(player, "replay_seq");
            return false;
        }
        // The opened key is zeroed in the finally block whatever the outcome.
        byte[] key = VacSessionCrypto.openKey(s.keySeal);
        try {
            String msg;
            // Heartbeats sign sha|build|ts|seq|saltId|uuid; other kinds sign
            // kind|ts|seq|saltId|uuid, so both sides must build the same string.
            if ("beat".equals(kind)) {
                msg = sha + "|" + build + "|" + ts + "|" + seq + "|" + saltId + "|" + player.getUniqueId();
            } else {
                msg = kind + "|" + ts + "|" + seq + "|" + saltId + "|" + player.getUniqueId();
            }
            String expect = VacSessionCrypto.signHex(key, msg);
            // The expected signature is compared through slowEq against the lower-cased signature;
            // a null signature compares as an empty string.
            if (!VacSessionCrypto.slowEq(expect, sig == null ? "" : sig.toLowerCase())) {
                punishSession(player, "bad_sig");
                return false;
            }
            s.lastSeq = seq;
            return true;
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    private void punishSession(Player player, String reason) {
        // Each failure is counted, logged with the running totals, reported to the cloud with a
        // violation increment capped at 20 (a 25th failure still adds 20), and adds 1 local VL.
        // Reasons starting with "risk_" also blacklist the stored fingerprint for risk-fp-ban-ms,
        // default 86,400,000 ms, one day.
        int n = VacSessionCrypto.auditFail(reason);
        plugin.getLogger().warning("[VacSession] player=" + player.getName()
                + " reason=" + reason + " n=" + n
                + " totals={" + VacSessionCrypto.auditSnapshot() + "}");
        try {
            if (plugin.getCloudClient() != null && plugin.getCloudClient().enabled()) {
                int vlInc = Math.min(20, n);
                plugin.getCloudClient().reportAsync(player.getName(), "VacSession", vlInc, reason);
            }
        } catch (Throwable ignored) {}
        String fp = deviceFps.get(player.getUniqueId());
        if (fp != null && fp.length() == 64 && reason != null && reason.startsWith("risk_")) {
            long ban = plugin.getConfig().getLong("checks.client_mod.risk-fp-ban-ms", 86_400_000L);
            riskGate.banFp(fp, ban);
            plugin.getLogger().warning("[VacSession] fp_blacklist " + fp.substring(0, 8) + " reason=" + reason);
        }
        PlayerData data = plugin.getDataManager() != null ? plugin.getDataManager().get(player.getUniqueId()) : null;
        if (data != null) data.addVl("VacSession", 1);
        // bad_sig and bad_salt_id get up to two soft recoveries: the session is dropped and
        // reissued from its last hash while the player stays a client. Only a fresh hello resets
        // the counter, so the third failure in a row falls through to a full clear.
        if ("bad_sig".equals(reason) || "bad_salt_id".equals(reason)) {
            int tries = softBadSig.merge(player.getUniqueId(), 1, Integer::sum);
            Session old = sessions.remove(player.getUniqueId());
            String oldSha = old != null && old.lastSha != null && old.lastSha.length() == 64 ? old.lastSha : "";
            wipeSession(old);
            String build = lastBuild.getOrDefault(player.getUniqueId(), "");
            if (oldSha.length() == 64 && tries <= 2) {
                plugin.getLogger().info("[VacSession] " + player.getName() + " soft-recover " + reason + " attempt=" + tries);
                // Clearing the issue time keeps a following hello from being treated as a
                // duplicate of this reissue.
                lastSessionIssueAt.remove(player.getUniqueId());
                issueOrRotateSession(player, oldSha, build, false);
                return;
            }
        }
        // 其它原因或软恢复次数用尽：清会话并移除客户端状态
        sendSessClear(player);
        forget(player);
        softBadSig.remove(player.getUniqueId());
        // Only kick mode disconnects, and only players without either bypass permission; the
        // reason string is shown in the kick message.
        if ("kick".equals(requireMode()) && !player.hasPermission("selmetix.bypass") && !player.hasPermission("selmetix.vac.bypass")) {
            player.kickPlayer(MessageUtil.color("&c[VacSession] 会话校验失败（" + reason + "），已断开。"));
        }
    }

    /**
     * Used when no cloud client is available: counts and logs the failure and clears client state,
     * but sends no cloud report, adds no VL, and kicks only after the grace period.
     */
    private void failClosedNoCloud(Player player, String reason) {
        plugin.getLogger().warning("[VacSession] fail-closed player=" + player.getName() + " reason=" + reason);
        VacSessionCrypto.auditFail(reason);
        sendSessClear(player);
        forget(player);
        if ("kick".equals(requireMode()) && !player.hasPermission("selmetix.bypass")
                && !player.hasPermission("selmetix.vac.bypass") && pastGrace(player)) {
            player.kickPlayer(MessageUtil.color("&c[VacSession] 云端会话不可用，已断开。"));
        }
    }

    private void issueOrRotateSession(Player player, String sha, String build, boolean rotate) {
        // Needs an enabled cloud client, otherwise it fails closed. The request runs off the main
        // thread; each failure returns to the main thread to punish with issue_fail, rotate_fail,
        // bad_cloud_payload, bad_salt or api_error, and on success the session is built and sent
        // on the main thread.
        if (plugin.getCloudClient() == null || !plugin.getCloudClient().enabled()) {
            failClosedNoCloud(player, "cloud_disabled");
            return;
        }
        // A rotation sends the current salt id as old_salt_id; with no session, the blank Session
        // yields an empty string.
        final String oldSaltId = rotate ? sessions.getOrDefault(player.getUniqueId(), new Session()).saltId : "";
        final int rotateSec = rotateSecCfg();
        // TTL is at least 60 s longer than the rotation interval and never below 240 s: rotate 180
        // gives 240, rotate 300 gives 360.
        final int ttlSec = Math.max(rotateSec + 60, 240);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // JSON is built by concatenation; esc escapes backslashes and quotes in the string
                // values.
                String body = "{\"action\":\"" + (rotate ? "rotate" : "issue") + "\",\"player_uuid\":\"" + player.getUniqueId()
                        + "\",\"build\":\"" + esc(build) + "\",\"sha\":\"" + esc(sha)
                        + "\",\"mc\":\"26.2\",\"ttl_sec\":" + ttlSec + ",\"rotate_sec\":" + rotateSec
                        + ",\"old_salt_id\":\"" + esc(oldSaltId) + "\"}";
                String resp = plugin.getCloudClient().postRawReturn("/vac_session.php", body);
                // Success is recognised only by the substring "ok":true in the raw response.
                if (resp == null || !resp.contains("\"ok\":true")) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (player.isOnline()) punishSession(player, rotate ? "rotate_fail" : "issue_fail");
                    });
                    return;
                }
                String saltId = extractJson(resp, "salt_id");
                String saltB64 = extractJson(resp, "salt");
                String serverKeyHex = extractJson(resp, "session_key");
                String licenseHint = extractJson(resp, "license_hint");
                // exp is read as seconds and converted to milliseconds; a missing exp gives 0,
                // which later falls back to now plus TTL.
                long exp = parseLong(extractJson(resp, "exp"), 0L) * 1000L;
                long seqBase = parseLong(extractJson(resp, "seq_base"), 1L);
                int rs = (int) parseLong(extractJson(resp, "rotate_sec"), rotateSec);
                if (saltId == null || saltB64 == null || saltB64.length() < 32) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (player.isOnline()) punishSession(player, "bad_cloud_payload");
                    });
                    return;
                }
                byte[] saltRaw;
                try {
                    // The salt text is decoded as hex; decode errors become an empty array so the
                    // 16-byte minimum below rejects them.
                    saltRaw = HexFormat.of().parseHex(saltB64);
                } catch (Exception ex) {
                    saltRaw = new byte[0];
                }
                if (saltRaw.length < 16) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (player.isOnline()) punishSession(player, "bad_salt");
                    });
                    return;
                }
                // A 64-character session_key from the cloud is used directly; otherwise the key is
                // derived from the salt text and license hint.
                byte[] sessionKey = serverKeyHex != null && serverKeyHex.length() == 64
                        ? VacSessionCrypto.keyFromHex(serverKeyHex)
                        : VacSessionCrypto.deriveKey(saltB64, licenseHint == null ? "" : licenseHint);
                final String fpHex = deviceFps.getOrDefault(player.getUniqueId(), "");
                byte[] fpBytes = VacSessionCrypto.parseFpHex(fpHex);
                // The key is bound to the device fingerprint bytes, and the unbound key and
                // fingerprint bytes are wiped right after.
                byte[] bound = VacSessionCrypto.bindDevice(sessionKey, fpBytes);
                Arrays.fill(sessionKey, (byte) 0);
                MemShield.wipe(fpBytes);
                // The raw salt is wrapped for sending with the salt id and license hint, then
                // zeroed.
                VacSessionCrypto.Wrapped wrapped = VacSessionCrypto.wrapSalt(saltRaw, saltId, licenseHint == null ? "" : licenseHint);
                Arrays.fill(saltRaw, (byte) 0);
                final byte[] boundKey = bound;
                final VacSessionCrypto.Wrapped wrappedFinal = wrapped;
                final String licenseHintFinal = licenseHint == null ? "" : licenseHint;
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // If the player left while the request ran, the bound key is zeroed and
                    // nothing is stored.
                    if (!player.isOnline()) {
                        Arrays.fill(boundKey, (byte) 0);
                        return;
                    }
                    if (wrappedFinal.iv().length == 0 || wrappedFinal.cipher().length == 0) {
                        Arrays.fill(boundKey, (byte) 0);
                        punishSession(player, "wrap_fail");
                        return;
                    }
                    // The previous session's key is wiped before the new session replaces it in
                    // the map.
                    wipeSession(sessions.get(player.getUniqueId()));
                    Session ns = new Session();
                    ns.saltId = saltId;
                    ns.keySeal = VacSessionCrypto.sealKey(boundKey);
                    Arrays.fill(boundKey, (byte) 0);
                    ns.expMs = exp > 0 ? exp : System.currentTimeMillis() + ttlSec * 1000L;
                    // lastSeq starts at seq_base, so the first accepted packet must carry a larger
                    // sequence.
                    ns.lastSeq = seqBase;
                    ns.lastSha = sha;
                    ns.rotateSec = rs;
                    ns.nextRotateAt = nextRotateAtMs(rs);
                    ns.deviceFp = fpHex;
                    sessions.put(player.getUniqueId(), ns);
                    // Only fresh issues, not rotations, are reported to the risk gate.
                    if (!rotate) riskGate.noteSessionIssue(player.getUniqueId());
                    sendSessEncrypted(player, saltId, wrappedFinal, ns.expMs / 1000L, seqBase, rs, licenseHintFinal);
                    plugin.getLogger().info("[VacSession] " + player.getName() + " session=ok salt_id="
                            + saltId.substring(0, Math.min(8, saltId.length())) + (rotate ? " rotate" : " issue") + " sealed=1 bind=1");
                });
            } catch (Exception e) {
                plugin.getLogger().warning("[VacSession] session api error: " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) punishSession(player, "api_error");
                });
            }
        });
    }

    /**
     * Wire layout: type "sess", salt id, then iv, tag and cipher each as varint-length bytes,
     * expiry seconds and sequence base as big-endian longs, rotation seconds as an int, then the
     * license hint. Send errors are swallowed.
     */
    private void sendSessEncrypted(Player player, String saltId, VacSessionCrypto.Wrapped wrapped, long expSec, long seqBase, int rotateSec, String licenseHint) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            writeUtf(data, "sess");
            writeUtf(data, saltId);
            writeBytes(data, wrapped.iv());
            writeBytes(data, wrapped.tag());
            writeBytes(data, wrapped.cipher());
            data.writeLong(expSec);
            data.writeLong(seqBase);
            data.writeInt(rotateSec);
            writeUtf(data, licenseHint == null ? "" : licenseHint);
            player.sendPluginMessage(plugin, CHANNEL, out.toByteArray());
        } catch (Exception ignored) {}
    }

    /**
     * Tells the client to drop its session; only the type string is sent.
     */
    private void sendSessClear(Player player) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            writeUtf(data, "sess_clear");
            player.sendPluginMessage(plugin, CHANNEL, out.toByteArray());
        } catch (Exception ignored) {}
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws Exception {
        // A null array is sent as zero length.
        if (b == null) b = new byte[0];
        writeVarInt(out, b.length);
        out.write(b);
    }

    private boolean verifyOfficialClient(Player player, String sha, String build) {
        // With verify-official off, a 64-character hash passes, and with require-sha also off any
        // value passes. Otherwise the hash must be 64 characters and match the authority for one
        // of the listed versions, tried in order, or for the empty version key.
        if (!plugin.getConfig().getBoolean("checks.client_mod.verify-official", true)) {
            return sha != null && sha.length() == 64 || !plugin.getConfig().getBoolean("checks.client_mod.require-sha", true);
        }
        if (sha == null || sha.length() != 64) return false;
        GuardianUiAuthority auth = plugin.getGuardianUiAuthority();
        if (auth == null) return false;
        String buildSafe = build == null ? "" : build.trim();
        for (String mc : new String[]{"26.2", "26.1", "1.21.4", "1.21.1", "1.20.1"}) {
            if (auth.matchesOfficial(mc, sha)) return true;
        }
        return auth.matchesOfficial("", sha);
    }

    /**
     * Resends the current cfg to every online player listed in clients.
     */
    public void pushCfgToAll() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!clients.contains(p.getUniqueId())) continue;
            sendCfg(p);
        }
    }

    /**
     * Maps the reported feature to a policy key through the server runtime when it is ready, else
     * through the alias table; unknown names containing "esp" map to glow_esp and others are
     * dropped. A runtime policy with an action writes it into the in-memory config for that check
     * before dispatch. Each check then runs only when its enabled flag, default false, is set.
     */
    private void handleEsp(Player player, String feature, int blocks, String meta) {
        VacServerRuntime rt = VacServerRuntime.get();
        PlayerData data = plugin.getDataManager().get(player.getUniqueId());
        // Stops when no player data is loaded for this player.
        if (data == null) return;
        String raw = feature == null ? "" : feature.toLowerCase();
        String feat = rt != null && rt.isReady() ? rt.resolvePolicyKey(raw) : null;
        if (feat == null) {
            feat = switch (raw) {
                case "xray", "wallhack", "blockesp", "block-esp", "caveesp" -> "xray";
                case "glow", "glow_esp", "esp" -> "glow_esp";
                case "storage_esp", "storage", "storage-esp", "baseesp", "chestesp" -> "storage_esp";
                case "freecam" -> "freecam";
                case "fullbright", "full_bright", "gamma", "brightness" -> "fullbright";
                case "meteor", "meteor_client", "vape", "ghost", "injector" -> "meteor_client";
                default -> raw.contains("esp") ? "glow_esp" : null;
            };
        }
        if (feat == null) return;
        if (rt != null && rt.isReady()) {
            VacServerRuntime.Policy pol = rt.policy(feat);
            if (pol != null && pol.action() != null && !pol.action().isBlank()) {
                plugin.getConfig().set("checks." + pol.enabledKey() + ".action", pol.action());
            }
        }
        switch (feat) {
            case "xray" -> {
                if (!plugin.getConfig().getBoolean("checks.xray.enabled", false)) return;
                XrayCheck c = plugin.getCheckManager().xray();
                if (c != null) c.handleClientReport(player, data, blocks, meta);
            }
            case "freecam" -> {
                if (!plugin.getConfig().getBoolean("checks.freecam.enabled", false)) return;
                FreeCamCheck c = plugin.getCheckManager().freeCam();
                if (c != null) c.handleClientReport(player, data, blocks, meta);
            }
            case "glow_esp" -> {
                if (!plugin.getConfig().getBoolean("checks.glow_esp.enabled", false)) return;
                GlowEspCheck c = plugin.getCheckManager().glowEsp();
                if (c != null) c.handleClientReport(player, data, blocks, meta);
            }
            case "storage_esp" -> {
                if (!plugin.getConfig().getBoolean("checks.storage_esp.enabled", false)) return;
                StorageEspCheck c = plugin.getCheckManager().storageEsp();
                if (c != null) c.handleClientReport(player, data, blocks, meta);
            }
            case "fullbright" -> {
                if (!plugin.getConfig().getBoolean("checks.fullbright.enabled", false)) return;
                FullbrightCheck c = plugin.getCheckManager().fullbright();
                if (c != null) c.handleClientReport(player, data, blocks, meta);
            }
            case "meteor_client" -> {
                // This check also runs while its enabled flag is off when meta carries one of the
                // listed markers; the last marker test is case-insensitive.
                boolean vape = meta != null && (meta.contains("feature=vape") || meta.contains("injector=1") || meta.toLowerCase().contains("vape"));
                if (!vape && !plugin.getConfig().getBoolean("checks.meteor_client.enabled", false)) return;
                MeteorClientCheck c = plugin.getCheckManager().meteorClient();
                if (c != null) c.handleClientReport(player, data, blocks, meta);
            }
            default -> { return; }
        }
    }

    /** 未检测到可信客户端时走原版聊天提示 */
    public void sendWarn(Player player, String message) {
        // Mod users get a "warn" plugin message; everyone else, and any write failure, gets the
        // text in chat.
        if (!hasVacMod(player)) {
            MessageUtil.send(player, message);
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            writeUtf(data, "warn");
            writeUtf(data, message == null ? "" : message);
            player.sendPluginMessage(plugin, CHANNEL, out.toByteArray());
        } catch (Exception e) {
            MessageUtil.send(player, message);
        }
    }

    private void sendCfg(Player player) {
        // Reads config on the calling thread, registers the runtime challenge with the cloud off
        // the main thread, then sends the packet on the main thread only if registration
        // succeeded. With no enabled cloud or a blank challenge, registration is skipped and
        // counts as success.
        try {
            int storageMax = plugin.getConfig().getInt("checks.storage_esp.max-be-per-sec", 48);
            boolean storageEsp = plugin.getConfig().getBoolean("checks.storage_esp.enabled", false);
            boolean glowEsp = plugin.getConfig().getBoolean("checks.glow_esp.enabled", false);
            boolean freeCam = plugin.getConfig().getBoolean("checks.freecam.enabled", false);
            boolean exitFreeCam = plugin.getConfig().getBoolean("checks.freecam.exit-client", false);
            boolean meteor = plugin.getConfig().getBoolean("checks.meteor_client.enabled", false);
            boolean xray = plugin.getConfig().getBoolean("checks.xray.enabled", false);
            boolean fullbright = plugin.getConfig().getBoolean("checks.fullbright.enabled", false);
            // Falls back to "1.2.0" when no build has been recorded.
            String build = lastBuild.getOrDefault(player.getUniqueId(), "1.2.0");
            final String mc = "26.2";
            VacServerRuntime rt = VacServerRuntime.get();
            final String challenge = rt != null ? rt.issueClientChallenge(mc, build) : "";
            // The module list is comma-separated in a fixed order; storage and xray enabled gives
            // "storage,xray".
            StringBuilder xb = new StringBuilder();
            if (storageEsp) xb.append("storage");
            if (glowEsp) { if (xb.length() > 0) xb.append(','); xb.append("glow"); }
            if (freeCam) { if (xb.length() > 0) xb.append(','); xb.append("freecam"); }
            if (xray) { if (xb.length() > 0) xb.append(','); xb.append("xray"); }
            if (meteor) { if (xb.length() > 0) xb.append(','); xb.append("meteor"); }
            if (fullbright) { if (xb.length() > 0) xb.append(','); xb.append("fullbright"); }
            final String challengeFinal = challenge == null ? "" : challenge;
            final String modulesFinal = xb.toString();
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                boolean registered = true;
                if (plugin.getCloudClient() != null && plugin.getCloudClient().enabled() && !challengeFinal.isBlank()) {
                    registered = plugin.getCloudClient().registerVacChallenge(challengeFinal, modulesFinal);
                }
                final boolean ok = registered;
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) return;
                    if (!ok) {
                        plugin.getLogger().warning("[VAC] challenge 未注册，不下发探测 cfg（防外部兑包） player=" + player.getName());
                        return;
                    }
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        DataOutputStream data = new DataOutputStream(out);
                        // Field order is the wire contract: type, storage limit, six booleans in
                        // the order written, the challenge string, then the fullbright flag last.
                        writeUtf(data, "cfg");
                        data.writeInt(storageMax);
                        data.writeBoolean(storageEsp);
                        data.writeBoolean(glowEsp);
                        data.writeBoolean(freeCam);
                        data.writeBoolean(exitFreeCam);
                        data.writeBoolean(meteor);
                        data.writeBoolean(xray);
                        writeUtf(data, challengeFinal);
                        data.writeBoolean(fullbright);
                        player.sendPluginMessage(plugin, CHANNEL, out.toByteArray());
                    } catch (Exception ignored) {}
                });
            });
        } catch (Exception ignored) {}
    }

    /**
     * Escapes only backslash and double quote; other characters pass through unchanged.
     */
    private static String esc(String value) {
        if (value == null) return "";
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Finds the first occurrence of the quoted key anywhere in the text, skips whitespace after
     * the next colon, and returns either the text up to the next quote (escapes not interpreted)
     * or a run of digits and minus signs. "seq_base": 42 gives "42"; true, null or nested objects
     * give null.
     */
    private static String extractJson(String json, String key) {
        String search = "\"" + key + "\"";
        int i = json.indexOf(search);
        if (i < 0) return null;
        int c = json.indexOf(':', i + search.length());
        if (c < 0) return null;
        int p = c + 1;
        while (p < json.length() && Character.isWhitespace(json.charAt(p))) p++;
        if (p < json.length() && json.charAt(p) == '"') {
            int s = p;
            int q = json.indexOf('"', s + 1);
            if (q < 0) return null;
            return json.substring(s + 1, q);
        }
        int e = p;
        while (e < json.length()) {
            char ch = json.charAt(e);
            if ((ch >= '0' && ch <= '9') || ch == '-') e++;
            else break;
        }
        if (e > p) return json.substring(p, e);
        return null;
    }

    /**
     * Null, blank or unparseable input returns the fallback; surrounding whitespace is trimmed
     * before parsing.
     */
    private static long parseLong(String value, long fallback) {
        try {
            return value == null || value.isBlank() ? fallback : Long.parseLong(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Writes the UTF-8 byte length as a varint, then the bytes; null text throws, so callers
     * substitute an empty string.
     */
    public static void writeUtf(DataOutputStream out, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, bytes.length);
        out.write(bytes);
    }

    /**
     * Rejects lengths below 0 or above 65536 bytes before allocating the buffer.
     */
    public static String readUtf(DataInputStream in) throws Exception {
        int length = readVarInt(in);
        if (length < 0 || length > 65536) throw new IllegalArgumentException("utf len");
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Base-128, low bits first: 7 bits per byte with the high bit set on every byte but the last;
     * 300 becomes 0xAC 0x02. The unsigned shift makes negative values take five bytes.
     */
    private static void writeVarInt(DataOutputStream out, int value) throws Exception {
        int v = value;
        while ((v & ~0x7F) != 0) {
            out.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.writeByte(v);
    }

    /**
     * Accumulates 7 bits per byte from the low end and stops at the first byte without the high
     * bit; a fifth byte that still has it set throws. 0xAC 0x02 gives 44 + (2 << 7) = 300.
     */
    private static int readVarInt(DataInputStream in) throws Exception {
        int value = 0;
        int position = 0;
        byte b;
        do {
            b = in.readByte();
            value |= (b & 0x7F) << position;
            if ((b & 0x80) == 0) {
                break;
            }
            position += 7;
            if (position >= 32) {
                throw new IllegalArgumentException("VarInt too big");
            }
        } while (true);
        return value;
    }
}
