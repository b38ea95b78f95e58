/*
 * Decides, from config and from whether a Geyser plugin is loaded and enabled, whether to run the
 * built-in Bedrock UDP bridge through the network server or leave Bedrock players to Geyser. The
 * constructor builds the player registry, auth forms and network server once; startIfEnabled, stop
 * and restart are synchronized so the bridge is never started and stopped concurrently.
 * Cloud-panel register and login post hand-built JSON off the main thread, then return to the main
 * thread to mark the player authenticated and run the callback. onSessionClosed undoes that auth
 * state, and broadcastBedrockChat fans a chat line out to spawned sessions.
 */
package com.selmetix.bedrock;

import com.selmetix.SelmeTix;

import java.util.Collection;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.cloudburstmc.protocol.bedrock.packet.TextPacket;

/**
 * 基岩版对接门面：按开关、interop-mode 与是否装了 Geyser 决定运行方式。
 * <ul>
 *   <li>geyser / floodgate / full 模式 → 不绑 UDP，交给 Geyser</li>
 *   <li>其他模式且未检测到 Geyser → 启用自研 Cloudburst Protocol 桥</li>
 * </ul>
 */
public final class BedrockBridgeService {

    private final SelmeTix plugin;
    private final BedrockPlayerRegistry registry;
    private final BedrockAuthForms authForms;
    private final BedrockNetworkServer network;
    /**
     * Set only after network.start returns normally and cleared by every stop, so it mirrors
     * whether this service believes it owns the socket.
     */
    private volatile boolean running;

    public BedrockBridgeService(SelmeTix plugin) {
        this.plugin = plugin;
        this.registry = new BedrockPlayerRegistry(plugin);
        this.authForms = new BedrockAuthForms(plugin, this);
        this.network = new BedrockNetworkServer(plugin, this);
    }

    public BedrockPlayerRegistry registry() { return registry; }
    public BedrockAuthForms authForms() { return authForms; }

    public boolean isRunning() {
        // Both must agree: the flag says a start succeeded, and the network server reports whether
        // its socket is actually up.
        return running && network.isRunning();
    }

    /** 根据开关、互通模式与当前是否装了 Geyser 决定启动/停止/让位。 */
    public synchronized void startIfEnabled() {
        boolean on = plugin.getConfig().getBoolean("modules.bedrockbridge.enabled", false);
        // Switching the feature off, or deactivating the module, tears down a bridge that is
        // already running instead of only skipping a start.
        if (!on) { stop(); return; }
        if (!plugin.moduleActive("bedrockbridge")) { stop(); return; }

        String mode = plugin.getConfig().getString("modules.bedrockbridge.interop-mode", "geyser");
        if (mode == null) mode = "geyser";
        // Normalizing lets values such as " Geyser " or "FULL" match the cases below.
        mode = mode.trim().toLowerCase(Locale.ROOT);

        // These three modes never bind UDP. Calling stop first releases the port if the bridge was
        // started under another mode, and the Geyser check only picks the log message.
        if ("geyser".equals(mode) || "floodgate".equals(mode) || "full".equals(mode)) {
            stop();
            if (geyserPresent()) {
                plugin.getLogger().info("[基岩] 已对接 Geyser");
            } else {
                plugin.getLogger().warning("[基岩] 面板已开启基岩对接，但未检测到 Geyser。"
                        + " 请下载 Geyser+Floodgate 或把互通模式改为 builtin，或关闭基岩对接开关。");
            }
            return;
        }

        // Any other mode, such as builtin, still yields when Geyser is enabled, so the two never
        // compete for the Bedrock port.
        if (geyserPresent()) {
            plugin.getLogger().warning("[基岩] 检测到 Geyser 已加载 → 完整世界互通由 Geyser 负责；本桥不抢 UDP。"
                    + "请把 interop-mode 设为 geyser，或关闭 Geyser 再用 builtin。");
            stop();
            return;
        }

        String address = plugin.getConfig().getString("modules.bedrockbridge.address", "0.0.0.0");
        int port = plugin.getConfig().getInt("modules.bedrockbridge.port", 19132);
        String motd = plugin.getConfig().getString("modules.bedrockbridge.motd", "SelmeTix Bedrock");
        int max = plugin.getConfig().getInt("modules.bedrockbridge.max-players", 50);
        // Throwable is caught so that a bind or class-loading failure leaves running false and is
        // logged instead of propagating to whoever triggered the start.
        try {
            network.start(address, port, motd, max);
            running = true;
            plugin.getLogger().info("[Bedrock] 自研桥已启用 UDP " + address + ":" + port);
        } catch (Throwable t) {
            running = false;
            plugin.getLogger().severe("[Bedrock] 启动失败: " + t.getMessage());
            t.printStackTrace();
        }
    }

    public synchronized void stop() {
        // The flag is cleared before the network call, so isRunning reports false even if
        // network.stop throws, which is swallowed.
        running = false;
        try { network.stop(); } catch (Throwable ignored) {}
    }

    public synchronized void restart() {
        stop();
        // Stopping first means a changed address or port is re-read and bound fresh.
        startIfEnabled();
    }

    /**
     * Both plugin names are checked; a plugin that is installed but disabled counts as absent.
     */
    private static boolean geyserPresent() {
        Plugin g = Bukkit.getPluginManager().getPlugin("Geyser-Spigot");
        if (g == null) g = Bukkit.getPluginManager().getPlugin("Geyser");
        return g != null && g.isEnabled();
    }

    // ----- 云面板密码（/player_auth.php） -----

    public void cloudRegister(BedrockPlaySession play, String password,
                              Runnable onOk, Consumer<String> onFail) {
        // With the cloud client disabled, onFail runs immediately on the caller's thread rather
        // than being scheduled.
        if (!plugin.getCloudClient().enabled()) { onFail.accept("云面板未启用，无法注册"); return; }
        // The player's Java-side name serves as both the panel username and mc_name; only
        // backslash and double quote are escaped, and the UUID is inserted as is.
        String body = "{\"action\":\"register\",\"username\":\"" + esc(play.bukkitName)
                + "\",\"password\":\"" + esc(password)
                + "\",\"mc_name\":\"" + esc(play.bukkitName)
                + "\",\"mc_uuid\":\"" + play.uuid + "\"}";
        // The HTTP call runs asynchronously, and every outcome is rescheduled with runTask, so
        // registry changes and both callbacks run on the main server thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String resp = plugin.getCloudClient().postRawReturn("/player_auth.php", body);
                // Success is a plain substring test, so only the compact form "ok":true counts; a
                // null response falls through to the failure branch.
                if (resp != null && resp.contains("\"ok\":true")) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        registry.markAuthed(play.uuid);
                        if (play.bukkitPlayer != null && registry.auth() != null) {
                            registry.auth().markLoggedIn(play.bukkitPlayer);
                        }
                        onOk.run();
                    });
                } else {
                    String err = extract(resp, "error");
                    // Uses the panel's error text when the response has one, otherwise a generic
                    // message.
                    Bukkit.getScheduler().runTask(plugin, () -> onFail.accept(err == null ? "注册失败" : err));
                }
            } catch (Exception ex) {
                // The exception message can be null, in which case onFail receives null.
                Bukkit.getScheduler().runTask(plugin, () -> onFail.accept(ex.getMessage()));
            }
        });
    }

    public void cloudLogin(BedrockPlaySession play, String password,
                           Runnable onOk, Consumer<String> onFail) {
        if (!plugin.getCloudClient().enabled()) { onFail.accept("云面板未启用，无法登录"); return; }
        // Login sends no username field; the account is identified by mc_name and mc_uuid together
        // with the password.
        String body = "{\"action\":\"login\",\"password\":\"" + esc(password)
                + "\",\"mc_name\":\"" + esc(play.bukkitName)
                + "\",\"mc_uuid\":\"" + play.uuid + "\"}";
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String resp = plugin.getCloudClient().postRawReturn("/player_auth.php", body);
                if (resp != null && resp.contains("\"ok\":true")) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        registry.markAuthed(play.uuid);
                        if (play.bukkitPlayer != null && registry.auth() != null) {
                            registry.auth().markLoggedIn(play.bukkitPlayer);
                        }
                        onOk.run();
                    });
                } else {
                    String err = extract(resp, "error");
                    Bukkit.getScheduler().runTask(plugin, () -> onFail.accept(err == null ? "登录失败" : err));
                }
            } catch (Exception ex) {
                Bukkit.getScheduler().runTask(plugin, () -> onFail.accept(ex.getMessage()));
            }
        });
    }

    public void broadcastBedrockChat(String line, BedrockPlaySession except) {
        // Sessions that are not yet spawned and the sender's own session, compared by identity,
        // are skipped. A failure on one connection is ignored so the rest still receive the line.
        Collection<BedrockPlaySession> all = registry.all();
        for (BedrockPlaySession s : all) {
            if (s == except) continue;
            if (!s.spawned.get()) continue;
            try {
                TextPacket pk = new TextPacket();
                pk.setType(TextPacket.Type.CHAT);
                pk.setNeedsTranslation(false);
                // Source name and XUID are left empty, so the client shows the line exactly as
                // passed in.
                pk.setSourceName("");
                pk.setMessage(line);
                pk.setXuid("");
                s.net.sendPacket(pk);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Clearing the auth mark, and the AuthService login of the detached player (it never fires a
     * quit), means a reconnect under the same UUID must authenticate again.
     */
    public void onSessionClosed(BedrockPlaySession play) {
        if (play == null) return;
        // Unregistering comes first, so a broadcast running after this point no longer sees the
        // session.
        registry.unregister(play);
        registry.clearAuthed(play.uuid);
        if (play.bukkitPlayer != null && registry.auth() != null) registry.auth().markLoggedOut(play.bukkitPlayer);
        plugin.getLogger().info("[Bedrock] 断开: " + play.bukkitName);
    }

    private static String esc(String s) {
        if (s == null) return "";
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again; for example a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Finds the first "key":" and returns the text up to the next double quote. For example, given
     * {"ok":false,"error":"bad name"} with key error, it returns bad name. A missing key, a null
     * body or an empty value all give null.
     */
    private static String extract(String json, String key) {
        if (json == null) return null;
        String needle = "\"" + key + "\":\"";
        int i = json.indexOf(needle);
        if (i < 0) return null;
        int start = i + needle.length();
        int end = json.indexOf('"', start);
        return end > start ? json.substring(start, end) : null;
    }
}
