/*
 * Connects the plugin to a remote web panel over signed HTTP. A repeating async task pulls
 * configuration and writes it into the plugin config on the main server thread. The same task
 * installs an encrypted server pack through VacServerRuntime and posts a heartbeat whose response
 * may carry a power command. syncOk and vacOk record whether the last pull and the last pack
 * install succeeded, and refreshAcReady combines them with the AntiDebug guard into acReady. Every
 * outgoing call goes through request, and responses are read with small hand-written scanners
 * rather than a JSON library, so key order and nesting decide which occurrence of a key is used.
 */
package com.selmetix.cloud;

import com.selmetix.SelmeTix;
import com.selmetix.util.MaterialNames;
import com.selmetix.util.PluginMeta;
import com.selmetix.vac.VacServerRuntime;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class CloudClient {
    private final SelmeTix plugin;
    private final PowerControl powerControl;
    /**
     * Handle of the repeating sync task. startTasks cancels it before scheduling again, so at most
     * one timer runs per client.
     */
    private BukkitTask task;
    /**
     * updated_at stamp of the last applied config. The starting value of -1 means the first
     * successful pull with any other stamp is applied.
     */
    private long lastUpdatedAt = -1L;
    /**
     * Last power command acted on, lowercased and trimmed. Heartbeats repeating it are ignored
     * until a response without a power value resets it to empty.
     */
    private volatile String lastPowerHandled = "";
    /**
     * Combined readiness. Only refreshAcReady writes it, and it is true only while syncOk, vacOk
     * and the guard check all hold.
     */
    private volatile boolean acReady = false;
    /**
     * syncOk and vacOk are written from async scheduler threads and from the AntiDebug trip
     * callback and read on other threads, so they are volatile to make each write visible.
     */
    private volatile boolean syncOk = false;
    private volatile boolean vacOk = false;
    /**
     * Last pack failure reason that was logged, kept so that a persistent failure is logged once
     * instead of on every cycle.
     */
    private volatile String lastVacFailReason = "";

    public CloudClient(SelmeTix plugin) {
        this.plugin = plugin;
        this.powerControl = new PowerControl(plugin);
    }

    public boolean isAcReady() {
        // The guard is checked again here, so a trip that happens between refreshes makes this
        // false even while acReady is still true.
        return this.acReady && AntiDebug.guardToken() == 1014665698;
    }

    /**
     * Recomputes acReady and logs only on a change of state, so repeated calls with the same
     * outcome stay silent. For example, syncOk=true with vacOk=false gives false; if acReady was
     * true, the offline warning is logged with LicenseGuard's reason.
     */
    private void refreshAcReady() {
        boolean ok = this.syncOk && this.vacOk && AntiDebug.guardToken() == 1014665698;
        if (ok && !this.acReady) {
            this.plugin.getLogger().info("[AC] cloud shell ready");
        } else if (!ok && this.acReady) {
            this.plugin.getLogger().warning("[AC] cloud shell offline (" + LicenseGuard.failReason() + ")");
        }
        this.acReady = ok;
    }

    public boolean enabled() {
        // The guard check comes first, so a failed guard reports cloud as disabled even when a key
        // is configured. Every public network entry point checks enabled() before making a
        // request.
        if (AntiDebug.guardToken() != 1014665698) {
            return false;
        }
        // Only the license key is read here. A missing, empty or whitespace-only key disables all
        // cloud traffic.
        String key = this.plugin.getConfig().getString("cloud.license-key", "");
        return key != null && !key.isBlank();
    }

    public void startTasks() {
        // Cancelling the previous timer first lets startTasks be called again without stacking two
        // sync loops.
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }
        // The trip callback and the watchdog are installed before the enabled check, so they are
        // active even when cloud sync is off. On a trip, both flags drop, acReady is recomputed
        // and any installed server pack is cleared.
        AntiDebug.setOnTrip(() -> {
            this.syncOk = false;
            this.vacOk = false;
            this.refreshAcReady();
            VacServerRuntime vac = VacServerRuntime.get();
            if (vac != null) {
                vac.clear();
            }
            this.plugin.getLogger().severe("[AC] debugger/dump environment detected — cloud shell wiped");
        });
        AntiDebug.startWatchdog();
        if (!this.enabled()) {
            this.plugin.getLogger().info("Cloud panel sync disabled (set cloud.enabled + license-key).");
            return;
        }
        if (AntiDebug.guardToken() != 1014665698) {
            this.plugin.getLogger().severe("[AC] anti-debug blocked cloud start: " + AntiDebug.reason());
            return;
        }
        // The interval is clamped to at least 5 seconds: a configured 3 becomes 5, which is 100
        // ticks at 20 ticks per second. The first run waits 40 ticks, which is 2 seconds.
        int intervalSeconds = Math.max(5, this.plugin.getConfig().getInt("cloud.sync-interval-seconds", 10));
        // The async timer keeps the blocking HTTP calls off the main thread. Anything that touches
        // Bukkit state is handed back to the main thread with runTask below.
        this.task = Bukkit.getScheduler().runTaskTimerAsynchronously(this.plugin, this::syncAndHeartbeat, 40L, intervalSeconds * 20L);
        this.plugin.getLogger().info("Cloud hot-sync every " + intervalSeconds + "s");
    }

    /**
     * One cycle of the timer: pull /sync.php, hand changed config to the main thread, refresh the
     * server pack and recompute readiness. It then gathers server statistics on the main thread
     * and posts them from a separate async task. Each stage switches threads because Bukkit state
     * must be used on the main thread, while network calls must not block it.
     */
    public void syncAndHeartbeat() {
        if (!this.enabled()) {
            return;
        }
        // When LicenseGuard reports a failed re-check, both flags drop and no request is made this
        // cycle.
        if (!LicenseGuard.rehashIfChanged()) {
            this.syncOk = false;
            this.vacOk = false;
            this.refreshAcReady();
            return;
        }
        try {
            String json = this.request("GET", "/sync.php", null);
            // Responses are matched as raw substrings, so "code":"expired" must appear exactly,
            // with no spaces. Expiry clears only syncOk: vacOk keeps its last value and the pack
            // is not refreshed this cycle.
            if (json != null && json.contains("\"code\":\"expired\"")) {
                plugin.getLogger().warning("会员已到期：网站已停止下发配置，请续费后重载。");
                this.syncOk = false;
                this.refreshAcReady();
                return;
            }
            // A tampered or unknown_jar answer also clears vacOk and runs LicenseGuard.verify
            // again before returning.
            if (json != null && (json.contains("\"code\":\"tampered\"") || json.contains("\"code\":\"unknown_jar\""))) {
                plugin.getLogger().severe("[AC] jar rejected by authority — anti-cheat disabled");
                LicenseGuard.verify(plugin);
                this.syncOk = false;
                this.vacOk = false;
                this.refreshAcReady();
                return;
            }
            if (json != null && json.contains("\"ok\":true")) {
                // When updated_at is absent, the current time in milliseconds is used. That
                // differs from the stored stamp on nearly every pull, so such responses are
                // applied on almost every cycle.
                Integer updatedAt = findInt(json, "updated_at");
                long u = updatedAt == null ? System.currentTimeMillis() : updatedAt.longValue();
                // Config is rewritten only when the stamp changes. A pull that returns an
                // unchanged panel still counts as a successful sync.
                if (u != this.lastUpdatedAt) {
                    this.lastUpdatedAt = u;
                    // applySync writes FileConfiguration and calls other plugin managers, so it is
                    // scheduled on the main thread with the captured response text.
                    Bukkit.getScheduler().runTask(this.plugin, () -> this.applySync(json));
                }
                this.syncOk = true;
            } else {
                this.syncOk = false;
            }
            // The pack is refreshed on every cycle that reaches this point, including cycles where
            // the pull had no ok flag.
            this.refreshVacServerPack();
            this.refreshAcReady();
            // Statistics are collected on the main thread because they query Bukkit server state.
            Bukkit.getScheduler().runTask(this.plugin, () -> {
                Runtime runtime = Runtime.getRuntime();
                // Heap in use is total minus free, in MiB. For example, 512 MiB total with 128 MiB
                // free gives 384.
                long usedMb = (runtime.totalMemory() - runtime.freeMemory()) / 1024L / 1024L;
                long maxMb = runtime.maxMemory() / 1024L / 1024L;
                double tps = 20.0;
                double mspt = 0.0;
                try {
                    // getTPS and getAverageTickTime are wrapped in catch blocks that fall back to
                    // 20.0 TPS and 0.0 mspt if either call throws.
                    double[] t = Bukkit.getTPS();
                    if (t != null && t.length > 0) {
                        // Only the first entry of the array is used, and it is capped at 20.
                        tps = Math.min(20.0, t[0]);
                    }
                } catch (Throwable ignored) {
                }
                try {
                    mspt = Bukkit.getAverageTickTime();
                } catch (Throwable ignored) {
                }
                StringBuilder names = new StringBuilder();
                int n = 0;
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // The name list holds at most 40 names. The 41st player adds a comma, then n
                    // reaches 41 and "..." ends the list, so the result is forty names followed by
                    // ",...".
                    if (n++ > 0) {
                        names.append(',');
                    }
                    if (n > 40) {
                        names.append("...");
                        break;
                    }
                    names.append(escape(p.getName()));
                }
                // The body is built by string concatenation. escape handles quotes and backslashes
                // in names, version, IP and MOTD. Locale.US keeps a dot as the decimal separator,
                // so 19.5 is always written as 19.50 and never with a comma.
                String body = "{\"player_count\":" + Bukkit.getOnlinePlayers().size() + ",\"max_players\":" + Bukkit.getMaxPlayers()
                        + ",\"mem_used_mb\":" + usedMb + ",\"mem_max_mb\":" + maxMb
                        + ",\"tps\":" + String.format(Locale.US, "%.2f", tps)
                        + ",\"mspt\":" + String.format(Locale.US, "%.2f", mspt)
                        + ",\"mc_version\":\"" + escape(Bukkit.getBukkitVersion())
                        + "\",\"server_ip\":\"" + escape(String.valueOf(Bukkit.getIp()))
                        + "\",\"motd\":\"" + escape(String.valueOf(Bukkit.getMotd()))
                        + "\",\"players\":\"" + names + "\"}";
                // The POST runs on another async thread. Its response is scanned for a power
                // command, and any failure is logged only at fine level.
                Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () -> {
                    try {
                        String resp = this.request("POST", "/heartbeat.php", body);
                        this.handlePowerFromJson(resp);
                    } catch (Exception ex) {
                        this.plugin.getLogger().fine("heartbeat failed: " + ex.getMessage());
                    }
                });
            });
        } catch (Exception e) {
            // Any exception from the pull or the pack refresh marks this cycle's sync as failed;
            // the next timer run tries again.
            this.plugin.getLogger().warning("Cloud sync failed: " + e.getMessage());
            this.syncOk = false;
            this.refreshAcReady();
        }
    }

    /**
     * The acknowledged action is recorded as handled before sending. A heartbeat that still
     * carries the same command in lowercase, trimmed form therefore does not run it again. The
     * POST runs on CompletableFuture's default async pool, and failures are logged only at fine
     * level.
     */
    public void ackPowerAsync(String action, String note) {
        if (!this.enabled()) {
            return;
        }
        this.lastPowerHandled = action == null ? "" : action;
        CompletableFuture.runAsync(() -> {
            try {
                String body = "{\"action\":\"" + escape(action == null ? "" : action) + "\",\"note\":\"" + escape(note == null ? "" : note) + "\"}";
                this.request("POST", "/power_ack.php", body);
            } catch (Exception e) {
                this.plugin.getLogger().fine("power ack failed: " + e.getMessage());
            }
        });
    }

    /**
     * Reads a "power" string from the heartbeat response and runs it once. For example, "Restart "
     * becomes "restart". If the next response repeats it, nothing happens; a response without
     * power clears the memory, so a later "restart" runs again.
     */
    private void handlePowerFromJson(String json) {
        if (json == null || json.isBlank()) {
            return;
        }
        String power = findString(json, "power");
        if (power == null || power.isBlank()) {
            this.lastPowerHandled = "";
            return;
        }
        String p = power.trim().toLowerCase();
        if (p.equals(this.lastPowerHandled)) {
            return;
        }
        this.lastPowerHandled = p;
        this.plugin.getLogger().info("Cloud power command: " + p);
        this.powerControl.handle(p);
    }

    /**
     * Posts a violation report off-thread. A null player or check throws inside escape, and the
     * catch turns that into a fine-level log.
     */
    public void reportAsync(String player, String check, int vl, String detail) {
        if (!this.enabled()) {
            return;
        }
        CompletableFuture.runAsync(() -> {
            try {
                String body = "{\"player\":\"" + escape(player) + "\",\"check\":\"" + escape(check) + "\",\"vl\":" + vl
                        + ",\"detail\":\"" + escape(detail == null ? "" : detail) + "\"}";
                this.request("POST", "/report.php", body);
            } catch (Exception e) {
                this.plugin.getLogger().fine("Cloud report failed: " + e.getMessage());
            }
        });
    }

    /**
     * Same as postRawReturn, with the response discarded; returns quietly when cloud is disabled.
     */
    public void postRaw(String path, String jsonBody) throws Exception {
        this.postRawReturn(path, jsonBody);
    }

    /**
     * Returns null without any request when cloud is disabled, so callers must handle a null
     * result as well as exceptions thrown by request.
     */
    public String postRawReturn(String path, String jsonBody) throws Exception {
        if (!this.enabled()) {
            return null;
        }
        return this.request("POST", path, jsonBody);
    }

    /**
     * Forwards a challenge of the form nonce|ts|build|token, with an optional fifth mc field, to
     * /vac_challenge.php. Fewer than four fields give false. A non-numeric ts throws
     * NumberFormatException, which is logged and also gives false. Success requires the raw text
     * "ok":true in the response.
     */
    public boolean registerVacChallenge(String challenge, String flagsJson) {
        if (!this.enabled() || challenge == null || challenge.isBlank()) {
            return false;
        }
        String[] p = challenge.split("\\|");
        if (p.length < 4) {
            return false;
        }
        try {
            String nonce = p[0];
            int ts = Integer.parseInt(p[1]);
            String build = p[2];
            String token = p[3];
            // Used when the challenge has no fifth field.
            String mc = p.length >= 5 ? p[4] : "26.2";
            String fp = LicenseGuard.fingerprint();
            // flagsJson is sent as an escaped string value, not as nested JSON. The time-to-live
            // is fixed at 600 seconds.
            String body = "{\"nonce\":\"" + escape(nonce) + "\",\"build\":\"" + escape(build)
                    + "\",\"mc\":\"" + escape(mc)
                    + "\",\"ts\":" + ts + ",\"token\":\"" + escape(token) + "\",\"flags\":\""
                    + escape(flagsJson == null ? "" : flagsJson) + "\",\"fp\":\"" + escape(fp == null ? "" : fp)
                    + "\",\"ttl_sec\":600}";
            String res = this.request("POST", "/vac_challenge.php", body);
            return res != null && res.contains("\"ok\":true");
        } catch (Exception e) {
            this.plugin.getLogger().warning("[VAC] challenge register failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * GET counterpart of postRawReturn, with the same null result when cloud is disabled.
     */
    public String getRaw(String path) throws Exception {
        if (!this.enabled()) {
            return null;
        }
        return this.request("GET", path, null);
    }

    /**
     * Runs on the main thread. Check sections are written first, then punishment and general
     * settings, then modules. Only after that is the config saved and pushed to connected clients
     * through the VAC bridge, so clients receive the fully updated values.
     */
    private void applySync(String json) {
        FileConfiguration c = this.plugin.getConfig();
        this.applySection(c, json, "speed");
        this.applySection(c, json, "fly");
        this.applySection(c, json, "nofall");
        this.applySection(c, json, "timer");
        this.applySection(c, json, "reach");
        this.applySection(c, json, "killaura");
        this.applySection(c, json, "scaffold");
        this.applySection(c, json, "jesus");
        this.applySection(c, json, "inventory");
        this.applySection(c, json, "velocity");
        this.applySection(c, json, "noslow");
        this.applySection(c, json, "step");
        this.applySection(c, json, "criticals");
        this.applySection(c, json, "phase");
        this.applySection(c, json, "spider");
        this.applySection(c, json, "airjump");
        this.applySection(c, json, "vehiclefly");
        this.applySection(c, json, "fastbreak");
        this.applySection(c, json, "storage_esp");
        this.applySection(c, json, "glow_esp");
        this.applySection(c, json, "freecam");
        this.applySection(c, json, "fullbright");
        this.applySection(c, json, "xray");
        this.applySection(c, json, "meteor_client");
        this.applySection(c, json, "client_mod");
        // Each value is written only when it is present in the response, so keys the panel omits
        // keep their current config values.
        Integer warnVl = findInt(json, "warn_vl");
        Integer kickVl = findInt(json, "kick_vl");
        Integer banVl = findInt(json, "ban_vl");
        String kickMessage = findString(json, "kick_message");
        if (warnVl != null) {
            c.set("punishments.warn-vl", warnVl);
        }
        if (kickVl != null) {
            c.set("punishments.kick-vl", kickVl);
        }
        if (banVl != null) {
            c.set("punishments.ban-vl", banVl);
        }
        if (kickMessage != null) {
            c.set("punishments.kick-message", kickMessage);
        }
        String banMessage = findString(json, "ban_message");
        String banCommand = findString(json, "ban_command");
        if (banMessage != null) {
            c.set("punishments.ban-message", banMessage);
        }
        if (banCommand != null) {
            c.set("punishments.ban-command", banCommand);
        }
        // findBool accepts only bare true or false; a quoted "true" is skipped and leaves the
        // setting unchanged.
        Boolean alerts = findBool(json, "alerts");
        Boolean consoleLog = findBool(json, "console_log");
        Integer decay = findInt(json, "decay_per_second");
        Integer maxPing = findInt(json, "max_ping_exempt");
        if (alerts != null) {
            c.set("settings.alerts", alerts);
        }
        if (consoleLog != null) {
            c.set("settings.console-log", consoleLog);
        }
        if (decay != null) {
            c.set("settings.decay-per-second", decay);
        }
        if (maxPing != null) {
            c.set("settings.max-ping-exempt", maxPing);
        }
        this.applyModules(c, json);
        this.plugin.saveConfig();
        this.plugin.getLogger().info("Hot-synced config (checks + modules) from web panel.");
        if (this.plugin.getVacBridge() != null) {
            this.plugin.getVacBridge().pushCfgToAll();
        }
    }

    /**
     * Fetches the encrypted pack and asks VacServerRuntime to install it keyed by the license key;
     * vacOk follows the result. A failure is logged only when the pack was working before or the
     * reason differs from lastVacFailReason.
     */
    private void refreshVacServerPack() {
        try {
            VacServerRuntime vac = VacServerRuntime.get();
            if (vac == null) {
                vac = new VacServerRuntime(this.plugin);
            }
            String body = this.request("GET", "/vac_server_pack.php", null);
            String key = this.plugin.getConfig().getString("cloud.license-key", "");
            if (key == null) {
                key = "";
            }
            // The raw response body, which may be null, is passed straight to
            // installEncryptedPack.
            boolean installed = vac.installEncryptedPack(body, key);
            boolean wasOk = this.vacOk;
            this.vacOk = installed;
            if (!installed) {
                String reason = vac.failReason();
                if (reason == null) {
                    reason = "unknown";
                }
                if (wasOk || !reason.equals(this.lastVacFailReason)) {
                    this.lastVacFailReason = reason;
                    this.plugin.getLogger().warning("[VAC] server pack failed: " + reason + " — VAC 客户端探测已降级");
                }
            } else {
                // Success clears the remembered reason, so the next failure is logged even if it
                // repeats an earlier reason.
                this.lastVacFailReason = "";
            }
        } catch (Exception e) {
            boolean wasOk = this.vacOk;
            this.vacOk = false;
            // An exception without a message is reported by its simple class name.
            String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            if (wasOk || !reason.equals(this.lastVacFailReason)) {
                this.lastVacFailReason = reason;
                this.plugin.getLogger().warning("[VAC] server pack error: " + reason);
            }
            // On an exception, any installed pack is cleared. The install-failure branch above
            // does not call clear.
            if (VacServerRuntime.get() != null) {
                VacServerRuntime.get().clear();
            }
        }
    }

    /**
     * Copies each module's settings from the "modules" object into modules.<name>.<key> paths.
     * Each apply call locates its module object again with extractObject, so a module missing from
     * the payload is skipped and its config left untouched. Snake-case keys become kebab-case
     * paths: kick_timeout_seconds under auth becomes modules.auth.kick-timeout-seconds.
     */
    private void applyModules(FileConfiguration c, String json) {
        String m = extractObject(json, "modules");
        if (m == null) {
            return;
        }
        this.applyModuleBools(c, m, "auth", new String[]{"enabled", "require_login", "allow_register"});
        this.applyModuleNums(c, m, "auth", new String[]{"kick_timeout_seconds"});
        this.applyModuleBools(c, m, "landclaim", new String[]{"enabled", "protect_pvp", "protect_explosion", "protect_fire", "protect_mob_grief", "auto_chest_claim", "show_boundaries", "economy_enabled", "refund_on_abandon", "use_claim_blocks"});
        this.applyModuleNums(c, m, "landclaim", new String[]{"claim_blocks_start", "claim_blocks_per_hour", "max_claims", "min_area", "max_area", "price_per_block", "refund_percent", "command_default_radius", "command_max_radius"});
        this.applyModuleStrs(c, m, "landclaim", new String[]{"tool", "inspect_tool", "currency_name"});
        this.applyModuleBools(c, m, "economy", new String[]{"enabled", "starter_enabled", "allow_pay"});
        this.applyModuleNums(c, m, "economy", new String[]{"starter_balance", "max_pay"});
        this.applyModuleStrs(c, m, "economy", new String[]{"currency_name"});
        this.applyModuleBools(c, m, "market", new String[]{"enabled"});
        this.applyModuleNums(c, m, "market", new String[]{"tax_percent", "max_listings", "listing_hours", "min_price"});
        this.applyModuleStrs(c, m, "market", new String[]{"blacklist"});
        this.applyModuleBools(c, m, "tpa", new String[]{"enabled"});
        this.applyModuleNums(c, m, "tpa", new String[]{"timeout_seconds", "warmup_seconds", "cost"});
        this.applyModuleBools(c, m, "back", new String[]{"enabled"});
        this.applyModuleBools(c, m, "rtp", new String[]{"enabled"});
        this.applyModuleNums(c, m, "rtp", new String[]{"radius", "cooldown_seconds", "cost"});
        this.applyModuleBools(c, m, "signin", new String[]{"enabled"});
        this.applyModuleNums(c, m, "signin", new String[]{"reward", "streak_bonus"});
        this.applyModuleBools(c, m, "kit", new String[]{"enabled"});
        // signin's item list goes into the main config. The kit definitions handled next go to the
        // cloud data store instead.
        this.applyLootTextList(c, m, "signin", "items_text", "items");
        this.applyKitsText(m);
        this.applyModuleBools(c, m, "msg", new String[]{"enabled"});
        this.applyModuleBools(c, m, "sell", new String[]{"enabled"});
        this.applyModuleNums(c, m, "sell", new String[]{"default_price"});
        this.applyModuleBools(c, m, "broadcast", new String[]{"enabled"});
        this.applyModuleNums(c, m, "broadcast", new String[]{"interval_seconds"});
        this.applyModuleBools(c, m, "suicide", new String[]{"enabled"});
        this.applyModuleBools(c, m, "fly", new String[]{"enabled"});
        this.applyModuleBools(c, m, "hat", new String[]{"enabled"});
        this.applyModuleBools(c, m, "clearlag", new String[]{"enabled", "clear_monsters"});
        this.applyModuleNums(c, m, "clearlag", new String[]{"interval_seconds", "warn_seconds"});
        this.applyModuleBools(c, m, "chestlock", new String[]{"enabled"});
        this.applyModuleBools(c, m, "scoreboard", new String[]{"enabled"});
        this.applyModuleStrs(c, m, "scoreboard", new String[]{"title"});
        this.applyModuleBools(c, m, "heal", new String[]{"enabled"});
        this.applyModuleBools(c, m, "feed", new String[]{"enabled"});
        this.applyModuleBools(c, m, "repair", new String[]{"enabled"});
        this.applyModuleBools(c, m, "trash", new String[]{"enabled"});
        this.applyModuleBools(c, m, "workbench", new String[]{"enabled"});
        this.applyModuleBools(c, m, "enderchest", new String[]{"enabled"});
        this.applyModuleBools(c, m, "god", new String[]{"enabled"});
        this.applyModuleBools(c, m, "vanish", new String[]{"enabled"});
        this.applyModuleBools(c, m, "invsee", new String[]{"enabled"});
        this.applyModuleBools(c, m, "near", new String[]{"enabled"});
        this.applyModuleNums(c, m, "near", new String[]{"radius"});
        this.applyModuleBools(c, m, "weather", new String[]{"enabled"});
        this.applyModuleBools(c, m, "jail", new String[]{"enabled", "freeze", "deny_build", "deny_pvp", "deny_teleport"});
        this.applyModuleNums(c, m, "jail", new String[]{"default_seconds", "max_seconds"});
        this.applyModuleStrs(c, m, "jail", new String[]{"message", "release_message"});
        this.applyModuleBools(c, m, "chatfilter", new String[]{"enabled", "block_on_match", "block_repeat"});
        this.applyModuleNums(c, m, "chatfilter", new String[]{"cooldown_ms", "default_mute_seconds"});
        this.applyModuleStrs(c, m, "chatfilter", new String[]{"replace_with", "mute_message", "filter_notify"});
        this.applyBannedWords(c, m);
        this.applyModuleBools(c, m, "autorestart", new String[]{"enabled"});
        this.applyModuleNums(c, m, "autorestart", new String[]{"warn_seconds"});
        this.applyModuleStrs(c, m, "autorestart", new String[]{"times", "command", "kick_message"});
        this.applyModuleBools(c, m, "chestshop", new String[]{"enabled"});
        this.applyModuleBools(c, m, "trade", new String[]{"enabled"});
        this.applyModuleBools(c, m, "deathchest", new String[]{"enabled"});
        this.applyModuleNums(c, m, "deathchest", new String[]{"expire_seconds"});
        this.applyModuleBools(c, m, "afk", new String[]{"enabled"});
        this.applyModuleNums(c, m, "afk", new String[]{"timeout_minutes"});
        this.applyModuleStrs(c, m, "afk", new String[]{"kick_message"});
        this.applyModuleBools(c, m, "timber", new String[]{"enabled", "require_sneak"});
        this.applyModuleNums(c, m, "timber", new String[]{"max_blocks"});
        this.applyModuleBools(c, m, "sleepskip", new String[]{"enabled"});
        this.applyModuleNums(c, m, "sleepskip", new String[]{"percent"});
        this.applyModuleBools(c, m, "spawner", new String[]{"enabled", "require_silk", "require_permission"});
        this.applyModuleBools(c, m, "servershop", new String[]{"enabled"});
        this.applyServerShopItems(c, m);
        this.applyModuleBools(c, m, "veinminer", new String[]{"enabled", "require_sneak"});
        this.applyModuleNums(c, m, "veinminer", new String[]{"max_blocks"});
        this.applyModuleBools(c, m, "mobstack", new String[]{"enabled"});
        this.applyModuleNums(c, m, "mobstack", new String[]{"max_stack"});
        this.applyModuleBools(c, m, "sit", new String[]{"enabled"});
        this.applyModuleBools(c, m, "elevator", new String[]{"enabled"});
        this.applyModuleBools(c, m, "playtime", new String[]{"enabled"});
        this.applyModuleNums(c, m, "playtime", new String[]{"reward_per_hour"});
        this.applyModuleBools(c, m, "leaderboard", new String[]{"enabled"});
        this.applyModuleBools(c, m, "mail", new String[]{"enabled"});
        this.applyModuleBools(c, m, "crate", new String[]{"enabled"});
        this.applyModuleNums(c, m, "crate", new String[]{"cost"});
        this.applyLootTextList(c, m, "crate", "rewards_text", "rewards");
        this.applyModuleBools(c, m, "vote", new String[]{"enabled"});
        this.applyModuleNums(c, m, "vote", new String[]{"reward"});
        this.applyLootTextList(c, m, "vote", "items_text", "items");
        this.applyModuleBools(c, m, "redpacket", new String[]{"enabled"});
        this.applyModuleNums(c, m, "redpacket", new String[]{"min_total", "max_total", "max_count"});
        this.applyModuleBools(c, m, "eventboost", new String[]{"enabled", "double_xp", "double_drop"});
        this.applyModuleBools(c, m, "maintenance", new String[]{"enabled"});
        this.applyModuleStrs(c, m, "maintenance", new String[]{"kick_message"});
        this.applyModuleBools(c, m, "itemblacklist", new String[]{"enabled"});
        this.applyModuleStrs(c, m, "itemblacklist", new String[]{"items"});
        this.applyModuleBools(c, m, "hopperlimit", new String[]{"enabled"});
        this.applyModuleNums(c, m, "hopperlimit", new String[]{"cooldown_ms"});
        this.applyModuleBools(c, m, "webhook", new String[]{"enabled"});
        this.applyModuleStrs(c, m, "webhook", new String[]{"url"});
        this.applyModuleBools(c, m, "jobs", new String[]{"enabled"});
        this.applyModuleBools(c, m, "rpg", new String[]{"enabled", "actionbar_xp", "allow_class_reset"});
        this.applyModuleNums(c, m, "rpg", new String[]{"max_level", "max_skill_level", "max_job_level", "xp_curve", "xp_multiplier", "points_per_level", "job_pay_per_xp"});
        this.applyModuleBools(c, m, "dungeons", new String[]{"enabled", "protect_build", "queue_enabled", "party_chat"});
        this.applyModuleNums(c, m, "dungeons", new String[]{"max_instances"});
        this.applyModuleBools(c, m, "clan", new String[]{"enabled"});
        this.applyModuleBools(c, m, "marriage", new String[]{"enabled"});
        this.applyModuleBools(c, m, "pet", new String[]{"enabled"});
        this.applyModuleBools(c, m, "title", new String[]{"enabled"});
        this.applyModuleBools(c, m, "bounty", new String[]{"enabled"});
        this.applyModuleBools(c, m, "rpgmobs", new String[]{"enabled"});
        this.applyModuleBools(c, m, "skyblock", new String[]{"enabled", "protect_pvp", "protect_explosion", "void_teleport", "level_enabled", "visit_enabled", "economy_enabled", "give_hotbar_tools"});
        this.applyModuleNums(c, m, "skyblock", new String[]{"island_distance", "platform_size", "island_height", "protection_radius", "max_members", "max_owned", "create_cost"});
        this.applyModuleStrs(c, m, "skyblock", new String[]{"world"});
        this.applyModuleBools(c, m, "custommobs", new String[]{"enabled"});
        // applySuites runs before applyMinigames, so an enabled flag inside modules.minigames
        // overwrites the value copied from suites.minigames.
        this.applySuites(c, m);
        this.applyMinigames(c, m);
        this.applyModuleBools(c, m, "shengdian", new String[]{"enabled", "hopper_counters", "fake_bots", "persist_bots"});
        this.applyModuleNums(c, m, "shengdian", new String[]{"max_bots_per_player", "max_bots_global", "bot_chunk_radius", "bot_attack_range"});
        this.applyBroadcastMessages(c, m);
        this.applyScoreboardLines(c, m);
        this.applyModuleBools(c, m, "homes", new String[]{"enabled"});
        this.applyModuleNums(c, m, "homes", new String[]{"max_homes", "warmup_seconds"});
        this.applyModuleBools(c, m, "spawnprotect", new String[]{"enabled"});
        this.applyModuleNums(c, m, "spawnprotect", new String[]{"radius"});
        this.applyModuleBools(c, m, "explosion", new String[]{"enabled", "block_creeper", "block_tnt", "block_wither"});
        this.applyModuleBools(c, m, "keepinventory", new String[]{"enabled"});
        this.applyModuleBools(c, m, "welcome", new String[]{"enabled"});
        this.applyModuleStrs(c, m, "welcome", new String[]{"message"});
        this.applyModuleBools(c, m, "plots", new String[]{"enabled", "protect_roads", "protect_pvp", "protect_explosion", "economy_enabled", "refund_on_abandon"});
        this.applyModuleNums(c, m, "plots", new String[]{"plot_size", "road_width", "max_plots", "price", "refund_percent"});
        this.applyModuleStrs(c, m, "plots", new String[]{"worlds"});
        this.applyModuleBools(c, m, "worldprotect", new String[]{"enabled", "deny_build", "deny_break", "deny_pvp", "deny_mob_spawn", "deny_explode", "deny_fire", "deny_trample", "deny_void_damage", "exempt_claims", "exempt_plots"});
        this.applyModuleStrs(c, m, "worldprotect", new String[]{"worlds", "admin_permissions"});
        this.applyModuleBools(c, m, "warps", new String[]{"enabled"});
        this.applyModuleNums(c, m, "warps", new String[]{"max_warps"});
        // Command entries are strings written to modules.commands.<name>. The binder is rebound
        // right after, so new values take effect without a restart.
        this.applyModuleStrs(c, m, "commands", new String[]{
                "abandonclaim", "claims", "claimblocks", "trust", "untrust", "accesstrust", "containertrust",
                "sethome", "home", "homes", "delhome", "plot", "p",
                "warp", "setwarp", "delwarp",
                "spawn", "balance", "bal", "money", "pay", "eco",
                "market", "ah", "交易所", "clearlag", "lock", "unlock", "heal", "feed", "repair", "trash", "workbench",
                "enderchest", "god", "vanish", "invsee", "near", "setjail", "jail", "unjail", "mute", "unmute",
                "restart", "trade", "shop", "sit", "lay", "playtime", "top", "mail", "crate", "vote", "hb",
                "maintenance", "job", "clan", "marry", "pet", "title", "bounty", "boost"});
        if (this.plugin.getCommandBinder() != null) {
            this.plugin.getCommandBinder().rebindCustoms();
        }
        // The menus and hudui objects are handed over as raw JSON text, each only when its manager
        // exists.
        String menus = extractObject(m, "menus");
        if (menus != null && this.plugin.getMenuManager() != null) {
            this.plugin.getMenuManager().applySyncJson(menus);
        }
        this.applyModuleBools(c, m, "hudui", new String[]{"enabled", "open_on_join", "auto_detect_account"});
        this.applyModuleStrs(c, m, "hudui", new String[]{"join_layout", "login_layout", "register_layout", "download_url", "asset_key"});
        String hudui = extractObject(m, "hudui");
        if (hudui != null && this.plugin.getHudLayoutStore() != null) {
            this.plugin.getHudLayoutStore().applySyncJson(hudui);
        }
        // This callback runs before applySync calls saveConfig, so it sees the new in-memory
        // values before they are written to disk.
        this.plugin.onModulesHotSynced();
    }

    /**
     * Splits the messages text on LF or CRLF, trimming lines and dropping blank ones. If nothing
     * remains, the existing list is kept instead of being emptied.
     */
    private void applyBroadcastMessages(FileConfiguration c, String m) {
        String obj = extractObject(m, "broadcast");
        if (obj == null) {
            return;
        }
        String msgs = findString(obj, "messages");
        if (msgs == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        for (String line : msgs.split("\\r?\\n")) {
            String t = line.trim();
            if (!t.isEmpty()) {
                lines.add(t);
            }
        }
        if (!lines.isEmpty()) {
            c.set("modules.broadcast.messages", lines);
        }
    }

    /**
     * Uses the same splitting as the broadcast messages. An all-blank text leaves the current
     * scoreboard lines in place.
     */
    private void applyScoreboardLines(FileConfiguration c, String m) {
        String obj = extractObject(m, "scoreboard");
        if (obj == null) {
            return;
        }
        String linesText = findString(obj, "lines");
        if (linesText == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        for (String line : linesText.split("\\r?\\n")) {
            if (!line.isBlank()) {
                lines.add(line.trim());
            }
        }
        if (!lines.isEmpty()) {
            c.set("modules.scoreboard.lines", lines);
        }
    }

    /**
     * Words are split on ASCII commas, full-width commas, CR and LF, so "a, b，c" yields [a, b, c].
     * Unlike the broadcast and scoreboard lists, an empty result is still written, which clears
     * the list.
     */
    private void applyBannedWords(FileConfiguration c, String m) {
        String obj = extractObject(m, "chatfilter");
        if (obj == null) {
            return;
        }
        String words = findString(obj, "banned_words");
        if (words == null) {
            return;
        }
        List<String> out = new ArrayList<>();
        for (String w : words.split("[,，\\r\\n]+")) {
            String t = w.trim();
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        c.set("modules.chatfilter.banned-words", out);
    }

    /**
     * Turns a multi-line text field into a list under modules.<module>.<targetKey>. Blank lines
     * and lines starting with # are skipped, and full-width colons become ':'. A line is dropped
     * when MaterialNames.normalizeLootLine returns null or blank. The list is written even when it
     * is empty.
     */
    private void applyLootTextList(FileConfiguration c, String m, String moduleName, String sourceKey, String targetKey) {
        String obj = extractObject(m, moduleName);
        if (obj == null) {
            return;
        }
        String text = findString(obj, sourceKey);
        if (text == null) {
            return;
        }
        List<String> out = new ArrayList<>();
        for (String line : text.split("\\r?\\n")) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            t = t.replace('：', ':');
            t = MaterialNames.normalizeLootLine(t);
            if (t != null && !t.isBlank()) {
                out.add(t);
            }
        }
        c.set("modules." + moduleName + "." + targetKey, out);
    }

    /**
     * Rebuilds modules.servershop.items from lines of the form material:amount:buy:sell. For
     * example, "DIAMOND:2:100:50" gives amount 2, buy 100.0 and sell 50.0; a material alone gives
     * amount 1 and -1.0 for both prices. At most 80 entries are stored, each under its
     * MaterialNames.toId form.
     */
    private void applyServerShopItems(FileConfiguration c, String m) {
        String obj = extractObject(m, "servershop");
        if (obj == null) {
            return;
        }
        String text = findString(obj, "items_text");
        if (text == null) {
            return;
        }
        // Setting the path to null removes the whole items section first, so items removed on the
        // panel disappear.
        c.set("modules.servershop.items", null);
        int count = 0;
        for (String line : text.split("\\r?\\n")) {
            String t = line.trim().replace('：', ':');
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            t = MaterialNames.normalizeLootLine(t);
            String[] parts = t.split(":");
            // String.split drops trailing empty strings, so a line made only of colons produces an
            // empty array.
            if (parts.length < 1) {
                continue;
            }
            String material = MaterialNames.toId(parts[0].trim());
            // Lines whose material does not resolve through MaterialNames are skipped and do not
            // count toward the 80-entry limit.
            if (material.isEmpty() || MaterialNames.resolve(material) == null) {
                continue;
            }
            int amount = parts.length > 1 ? parseIntSafe(parts[1], 1) : 1;
            double buy = parts.length > 2 ? parseDoubleSafe(parts[2], -1.0) : -1.0;
            double sell = parts.length > 3 ? parseDoubleSafe(parts[3], -1.0) : -1.0;
            String base = "modules.servershop.items." + material;
            // An amount of 0 or below is stored as 1; an unparseable amount already fell back to
            // 1.
            c.set(base + ".amount", Math.max(1, amount));
            c.set(base + ".buy", buy);
            c.set(base + ".sell", sell);
            count++;
            if (count >= 80) {
                break;
            }
        }
    }

    /**
     * Parses name|cooldown|items lines into a separate YAML document, stored in the cloud data
     * store under "kits" rather than in the main config. For example,
     * "Starter|300|IRON_SWORD:1,BREAD:8" stores kit starter with cooldown 300 and two item
     * entries. Lines with fewer than three fields, an empty name or no usable items are skipped,
     * and at most 40 kits are kept.
     */
    private void applyKitsText(String m) {
        String obj = extractObject(m, "kit");
        if (obj == null) {
            return;
        }
        String text = findString(obj, "kits_text");
        if (text == null) {
            return;
        }
        YamlConfiguration kits = new YamlConfiguration();
        int count = 0;
        for (String line : text.split("\\r?\\n")) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            String[] parts = t.split("\\|");
            if (parts.length < 3) {
                continue;
            }
            // Names are lowercased with Locale.ROOT, so "Starter" and "starter" share one entry. A
            // later line with the same name overwrites the earlier one but still counts toward the
            // 40-kit limit.
            String kitName = parts[0].trim().toLowerCase(Locale.ROOT);
            if (kitName.isEmpty()) {
                continue;
            }
            // A non-numeric cooldown becomes 0, and a negative one is clamped to 0 below.
            int cooldown = parseIntSafe(parts[1], 0);
            List<String> items = new ArrayList<>();
            // Items are separated by ASCII or full-width commas.
            for (String item : parts[2].split("[,，]")) {
                item = item.trim().replace('：', ':');
                if (item.isEmpty()) {
                    continue;
                }
                item = MaterialNames.normalizeLootLine(item);
                if (item != null && !item.isBlank()) {
                    items.add(item);
                }
            }
            if (items.isEmpty()) {
                continue;
            }
            kits.set(kitName + ".cooldown", Math.max(0, cooldown));
            kits.set(kitName + ".items", items);
            count++;
            if (count >= 40) {
                break;
            }
        }
        // If no data store is present, the parsed kits are discarded.
        if (this.plugin.getCloudDataStore() != null) {
            this.plugin.getCloudDataStore().putYaml("kits", kits);
        }
    }

    /**
     * Reads the enabled flags of the rpg and minigames suites. The minigames flag is also copied
     * to modules.minigames.enabled.
     */
    private void applySuites(FileConfiguration c, String m) {
        String suites = extractObject(m, "suites");
        if (suites == null) {
            return;
        }
        for (String key : new String[]{"rpg", "minigames"}) {
            String obj = extractObject(suites, key);
            if (obj == null) {
                continue;
            }
            Boolean enabled = findBool(obj, "enabled");
            if (enabled != null) {
                c.set("modules.suites." + key + ".enabled", enabled);
                if ("minigames".equals(key)) {
                    c.set("modules.minigames.enabled", enabled);
                }
            }
        }
    }

    /**
     * Applies the top-level minigames settings, then the per-game objects for the seven listed
     * games. Per-game numbers are truncated to int and written with hyphenated keys: skywars
     * max_players 8.0 becomes modules.minigames.skywars.max-players = 8.
     */
    private void applyMinigames(FileConfiguration c, String m) {
        this.applyModuleBools(c, m, "minigames", new String[]{"enabled"});
        this.applyModuleNums(c, m, "minigames", new String[]{"reward_win", "reward_join"});
        String mini = extractObject(m, "minigames");
        if (mini == null) {
            return;
        }
        for (String name : new String[]{"hideseek", "spleef", "sumo", "hotpotato", "skywars", "bedwars", "uhc"}) {
            String obj = extractObject(mini, name);
            if (obj == null) {
                continue;
            }
            Boolean enabled = findBool(obj, "enabled");
            if (enabled != null) {
                c.set("modules.minigames." + name + ".enabled", enabled);
            }
            for (String key : new String[]{"min_players", "max_players", "seconds"}) {
                Double value = findDouble(obj, key);
                if (value != null) {
                    c.set("modules.minigames." + name + "." + key.replace('_', '-'), value.intValue());
                }
            }
        }
    }

    /**
     * Any failure, including a null text, returns the fallback. Spaces are trimmed first, so " 3 "
     * parses as 3.
     */
    private static int parseIntSafe(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Same contract for doubles: "abc" yields the fallback.
     */
    private static double parseDoubleSafe(String text, double fallback) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Writes each key whose value is a bare true or false. Other keys are skipped and their config
     * stays as it is.
     */
    private void applyModuleBools(FileConfiguration c, String m, String module, String[] keys) {
        String obj = extractObject(m, module);
        if (obj == null) {
            return;
        }
        for (String key : keys) {
            Boolean value = findBool(obj, key);
            if (value != null) {
                c.set("modules." + module + "." + key.replace('_', '-'), value);
            }
        }
    }

    /**
     * Values of the listed price, money, reward and multiplier keys are stored as doubles. Every
     * other key is truncated with intValue, so 7.9 becomes 7 and -0.5 becomes 0. For example,
     * price_per_block 2.5 stays 2.5, while max_claims 2.5 is stored as 2.
     */
    private void applyModuleNums(FileConfiguration c, String m, String module, String[] keys) {
        String obj = extractObject(m, module);
        if (obj == null) {
            return;
        }
        for (String key : keys) {
            Double value = findDouble(obj, key);
            if (value != null) {
                String path = "modules." + module + "." + key.replace('_', '-');
                if (!"price_per_block".equals(key) && !"price".equals(key) && !"starter_balance".equals(key) && !"max_pay".equals(key) && !"tax_percent".equals(key)
                        && !"min_price".equals(key) && !"cost".equals(key) && !"reward".equals(key) && !"streak_bonus".equals(key) && !"default_price".equals(key)
                        && !"reward_per_hour".equals(key) && !"min_total".equals(key) && !"max_total".equals(key) && !"xp_curve".equals(key) && !"xp_multiplier".equals(key)
                        && !"job_pay_per_xp".equals(key) && !"reward_win".equals(key) && !"reward_join".equals(key) && !"create_cost".equals(key)) {
                    c.set(path, value.intValue());
                } else {
                    c.set(path, value);
                }
            }
        }
    }

    /**
     * Only keys whose value is a quoted JSON string are written; numbers or booleans under these
     * keys are ignored.
     */
    private void applyModuleStrs(FileConfiguration c, String m, String module, String[] keys) {
        String obj = extractObject(m, module);
        if (obj == null) {
            return;
        }
        for (String key : keys) {
            String value = findString(obj, key);
            if (value != null) {
                c.set("modules." + module + "." + key.replace('_', '-'), value);
            }
        }
    }

    /**
     * Returns the object value of the least nested occurrence of the key, from '{' to its matching
     * '}'. Braces inside string values are counted too when matching.
     */
    private static String extractObject(String json, String key) {
        int start = findShallowObjectKey(json, key);
        if (start < 0) {
            return null;
        }
        // The key was found with an object value, so the next '{' opens that value.
        int open = json.indexOf('{', start);
        if (open < 0) {
            return null;
        }
        // depth counts every brace from the opening one, and the substring ends at the brace that
        // brings it back to zero. Extracting a from {"a":{"b":1}} returns {"b":1}. If the braces
        // never balance, the result is null.
        int depth = 0;
        for (int i = open; i < json.length(); ++i) {
            char ch = json.charAt(i);
            if (ch == '{') {
                ++depth;
                continue;
            }
            if (ch != '}') {
                continue;
            }
            --depth;
            if (depth != 0) {
                continue;
            }
            return json.substring(open, i + 1);
        }
        return null;
    }

    /**
     * Position of the least nested "key" whose value is an object, or -1. Text inside strings is
     * skipped.
     */
    private static int findShallowObjectKey(String json, String key) {
        // Tracks nesting depth outside strings and keeps the match with the smallest depth. The
        // comparison is strict, so among matches at the same depth the first one wins. The needle
        // is tested only at a quote that opens a string, so the same text inside a value is never
        // taken for a key.
        String needle = "\"" + key + "\"";
        int best = -1;
        int bestDepth = Integer.MAX_VALUE;
        int depth = 0;
        boolean inStr = false;
        for (int i = 0; i < json.length(); ++i) {
            char ch = json.charAt(i);
            if (inStr) {
                if (ch == '\\') {
                    // Skipping the character after a backslash keeps an escaped quote from ending
                    // the string.
                    ++i;
                } else if (ch == '"') {
                    inStr = false;
                }
                continue;
            }
            if (ch == '"') {
                if (depth < bestDepth && json.startsWith(needle, i)) {
                    int p = i + needle.length();
                    while (p < json.length() && Character.isWhitespace(json.charAt(p))) {
                        ++p;
                    }
                    if (p < json.length() && json.charAt(p) == ':') {
                        ++p;
                        while (p < json.length() && Character.isWhitespace(json.charAt(p))) {
                            ++p;
                        }
                        if (p < json.length() && json.charAt(p) == '{') {
                            best = i;
                            bestDepth = depth;
                        }
                    }
                }
                // The key's own opening quote starts string mode, so the key's characters are
                // stepped over by the string branch.
                inStr = true;
                continue;
            }
            if (ch == '{') {
                ++depth;
            } else if (ch == '}') {
                --depth;
            }
        }
        return best;
    }

    /**
     * Copies one anti-cheat check section into checks.<name>. The section is found at the first
     * quoted occurrence of the name anywhere in the response and ends at the first '}' after the
     * next '{', so it must be a flat object. Numbers are stored as doubles here, unlike module
     * numbers, and missing keys leave config unchanged.
     */
    private void applySection(FileConfiguration c, String json, String name) {
        int start = json.indexOf("\"" + name + "\"");
        if (start < 0) {
            return;
        }
        int open = json.indexOf('{', start);
        if (open < 0) {
            return;
        }
        int close = json.indexOf('}', open);
        if (close < 0) {
            return;
        }
        String obj = json.substring(open, close + 1);
        Boolean enabled = findBool(obj, "enabled");
        if (enabled != null) {
            c.set("checks." + name + ".enabled", enabled);
        }
        // These flags, like the number and string lists below, are tried for every check name. A
        // key is written only for sections that contain it.
        for (String key : new String[]{"verify_official", "require_sha", "exit_client"}) {
            Boolean v = findBool(obj, key);
            if (v != null) {
                c.set("checks." + name + "." + key.replace('_', '-'), v);
            }
        }
        for (String key : new String[]{
                "max_horizontal", "ice_multiplier", "max_air_ticks", "min_fall_distance",
                "max_ratio", "max_reach", "creative_reach", "max_cps", "max_angle", "max_place_angle",
                "min_dy", "min_air_ticks", "max_air_jumps", "streak", "max_step", "min_horizontal",
                "check_ticks", "min_take_ratio", "max_places_per_second", "max_boat_horizontal", "max_boat_up",
                "max_entity_horizontal", "max_entity_up", "max_per_second", "min_gap_ms",
                "max_be_per_sec", "max_glow_per_sec", "warn_vl",
                "grace_sec", "heartbeat_sec", "heartbeat_timeout_sec", "session_rotate_sec", "beat_skew_sec", "beat_interval_sec"
        }) {
            Double value = findDouble(obj, key);
            if (value != null) {
                c.set("checks." + name + "." + key.replace('_', '-'), value);
            }
        }
        for (String key : new String[]{"require", "message", "action", "module_message"}) {
            String value = findString(obj, key);
            if (value != null) {
                c.set("checks." + name + "." + key.replace('_', '-'), value);
            }
        }
    }

    /**
     * Accepts true or false in any letter case from a bare token. Anything else, including a
     * quoted string, gives null.
     */
    private static Boolean findBool(String json, String key) {
        String value = extractJsonBare(json, key);
        if (value == null) {
            return null;
        }
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return null;
    }

    /**
     * Parses as a double and truncates, so 12.8 yields 12. Values beyond the int range saturate
     * under Java's double-to-int narrowing.
     */
    private static Integer findInt(String json, String key) {
        Double value = findDouble(json, key);
        return value == null ? null : value.intValue();
    }

    /**
     * Malformed tokens such as "." or "1.2.3" fail parseDouble and yield null instead of throwing.
     */
    private static Double findDouble(String json, String key) {
        String value = extractJsonNumber(json, key);
        if (value == null) {
            return null;
        }
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return null;
        }
    }

    private static String findString(String json, String key) {
        return extractJsonString(json, key);
    }

    /**
     * Finds "key": followed by an unquoted value and returns its token, which ends at ',', '}',
     * ']' or whitespace. A match followed by a string, object or array is skipped, and the search
     * resumes one character after that match. The first bare value for the key anywhere in the
     * text wins, regardless of nesting.
     */
    private static String extractJsonBare(String json, String key) {
        if (json == null || key == null || key.isEmpty()) {
            return null;
        }
        String needle = "\"" + key + "\"";
        int from = 0;
        while (from < json.length()) {
            int start = json.indexOf(needle, from);
            if (start < 0) {
                return null;
            }
            int p = start + needle.length();
            while (p < json.length() && Character.isWhitespace(json.charAt(p))) {
                ++p;
            }
            // A match not followed by a colon, such as the key's text appearing as a value, is
            // skipped and the search continues one character later.
            if (p >= json.length() || json.charAt(p) != ':') {
                from = start + 1;
                continue;
            }
            ++p;
            while (p < json.length() && Character.isWhitespace(json.charAt(p))) {
                ++p;
            }
            if (p >= json.length()) {
                return null;
            }
            char first = json.charAt(p);
            if (first == '"' || first == '{' || first == '[') {
                from = start + 1;
                continue;
            }
            int begin = p;
            while (p < json.length()) {
                char c = json.charAt(p);
                if (c == ',' || c == '}' || c == ']' || Character.isWhitespace(c)) {
                    break;
                }
                ++p;
            }
            if (p > begin) {
                return json.substring(begin, p);
            }
            from = start + 1;
        }
        return null;
    }

    /**
     * Returns the text of the first numeric value for the key: an optional minus followed by
     * digits and dots. Exponents are not read, so 1e5 yields "1". Matches whose value starts with
     * anything else, such as a quoted "5", are skipped.
     */
    private static String extractJsonNumber(String json, String key) {
        if (json == null || key == null || key.isEmpty()) {
            return null;
        }
        String needle = "\"" + key + "\"";
        int from = 0;
        while (from < json.length()) {
            int start = json.indexOf(needle, from);
            if (start < 0) {
                return null;
            }
            int p = start + needle.length();
            while (p < json.length() && Character.isWhitespace(json.charAt(p))) {
                ++p;
            }
            if (p >= json.length() || json.charAt(p) != ':') {
                from = start + 1;
                continue;
            }
            ++p;
            while (p < json.length() && Character.isWhitespace(json.charAt(p))) {
                ++p;
            }
            int begin = p;
            if (p < json.length() && json.charAt(p) == '-') {
                ++p;
            }
            boolean digits = false;
            while (p < json.length()) {
                char c = json.charAt(p);
                if (c >= '0' && c <= '9') {
                    digits = true;
                    ++p;
                    continue;
                }
                if (c == '.') {
                    digits = true;
                    ++p;
                    continue;
                }
                break;
            }
            if (digits) {
                return json.substring(begin, p);
            }
            from = start + 1;
        }
        return null;
    }

    private static String extractJsonString(String json, String key) {
        if (json == null || key == null || key.isEmpty()) {
            return null;
        }
        String needle = "\"" + key + "\"";
        int from = 0;
        while (from < json.length()) {
            int start = json.indexOf(needle, from);
            if (start < 0) {
                return null;
            }
            int p = start + needle.length();
            while (p < json.length() && Character.isWhitespace(json.charAt(p))) {
                ++p;
            }
            if (p >= json.length() || json.charAt(p) != ':') {
                from = start + 1;
                continue;
            }
            ++p;
            while (p < json.length() && Character.isWhitespace(json.charAt(p))) {
                ++p;
            }
            if (p >= json.length() || json.charAt(p) != '"') {
                from = start + 1;
                continue;
            }
            ++p;
            StringBuilder sb = new StringBuilder();
            while (p < json.length()) {
                char c = json.charAt(p++);
                if (c == '\\' && p < json.length()) {
                    char e = json.charAt(p++);
                    switch (e) {
                        case 'n':
                            sb.append('\n');
                            continue;
                        case 'r':
                            sb.append('\r');
                            continue;
                        case 't':
                            sb.append('\t');
                            continue;
                        case 'b':
                            sb.append('\b');
                            continue;
                        case 'f':
                            sb.append('\f');
                            continue;
                        case '\\':
                            sb.append('\\');
                            continue;
                        case '"':
                            sb.append('"');
                            continue;
                        case '/':
                            sb.append('/');
                            continue;
                        case 'u':
                            if (p + 4 <= json.length()) {
                                try {
                                    sb.append((char) Integer.parseInt(json.substring(p, p + 4), 16));
                                } catch (Exception ignored) {
                                }
                                p += 4;
                            }
                            continue;
                        default:
                            sb.append(e);
                            continue;
                    }
                }
                if (c == '"') {
                    return sb.toString();
                }
                sb.append(c);
            }
            return null;
        }
        return null;
    }

    private static String unescapeJsonString(String raw) {
        return raw;
    }

    /**
     * Performs one signed HTTP call and returns the body as UTF-8, or null when the connection
     * provides no stream. The signature covers the timestamp, nonce, method, path, key, body hash,
     * build id, fingerprint and jar hash, and the same values are sent as headers. For status
     * codes of 400 and above the error stream is read, so an error body from the panel is returned
     * like a normal response instead of throwing.
     */
    private String request(String method, String path, String body) throws Exception {
        // Trailing slashes are stripped so that base + path has a single slash: a base ending in
        // "/api//" joined with "/sync.php" gives "/api/sync.php".
        String base = CloudCrypto.apiBase().replaceAll("/+$", "");
        String key = this.plugin.getConfig().getString("cloud.license-key", "");
        if (key == null) {
            key = "";
        }
        // Whole seconds since the epoch, as text.
        String ts = String.valueOf(System.currentTimeMillis() / 1000L);
        String nonce = CloudCrypto.nonce();
        String bh = CloudCrypto.bodyHash(body);
        String build = CloudCrypto.BUILD_ID;
        String fp = LicenseGuard.fingerprint();
        String jar = LicenseGuard.jarSha();
        String sign = CloudCrypto.sign(ts, nonce, method, path, key, bh, build, fp, jar);
        URL url = URI.create(base + path).toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Connecting times out after 12 seconds and reading after 30, which bounds how long one
        // async call can block.
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("X-License-Key", key);
        conn.setRequestProperty("X-GAC-Ts", ts);
        conn.setRequestProperty("X-GAC-Nonce", nonce);
        conn.setRequestProperty("X-GAC-Sign", sign);
        conn.setRequestProperty("X-GAC-Build", build);
        conn.setRequestProperty("X-GAC-Fp", fp);
        conn.setRequestProperty("X-GAC-Jar-Sha", jar == null ? "" : jar);
        conn.setRequestProperty("X-GAC-Client", "SelmeTix-Official");
        conn.setRequestProperty("User-Agent", "SelmeTix/" + PluginMeta.version(plugin));
        // Only calls with a body open the output stream; GET requests send none.
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        try (InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
            if (in == null) {
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            // The connection is released in finally, whether reading succeeds, returns null or
            // throws.
            conn.disconnect();
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again. Newlines and carriage returns become spaces rather than \n escapes, so
     * multi-line text reaches the panel on one line. A null argument throws NullPointerException.
     */
    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ");
    }
}
