/*
 * Gates players on a Minecraft server behind a remote account check: until a player counts as
 * logged in, the listener holds them at their join block and cancels their chat, most commands,
 * block edits and player-versus-player damage, and it kicks them after a timeout. Register, login
 * and password change post a small JSON body to the cloud client's /player_auth.php endpoint off
 * the main thread, then use runTask to run callbacks and update state back on the main thread.
 * Per-player state is kept in concurrent maps and a set keyed by UUID, because async tasks and
 * event handlers both touch it. onJoin resets a player's state and schedules the tip and kick
 * tasks, and onQuit clears the session but keeps the registration cache.
 */
package com.selmetix.auth;

import com.selmetix.SelmeTix;
import com.selmetix.cloud.LicenseGuard;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class AuthService implements Listener {

    private final SelmeTix plugin;
    /**
     * Players who passed login or were let through as admin or bypass holder in onJoin. Entries
     * are removed on quit and again at each join, so a session never outlives a disconnect.
     */
    private final Set<UUID> loggedIn = ConcurrentHashMap.newKeySet();
    /**
     * Block position snapshot taken at join, which onMove sends unauthenticated players back to.
     * It is cleared by markLoggedIn and on quit.
     */
    private final Map<UUID, Location> joinLoc = new ConcurrentHashMap<>();
    /**
     * Join time in epoch millis, written in onJoin and cleared on login or quit.
     */
    private final Map<UUID, Long> joinAt = new ConcurrentHashMap<>();
    /**
     * Portal URL returned by a successful login or register; portalUrl gives an empty string when
     * none was returned.
     */
    private final Map<UUID, String> portalUrlCache = new ConcurrentHashMap<>();
    /** 是否已在云面板注册（缓存异步探测或登录/注册成功的结果） */
    private final Map<UUID, Boolean> registeredCache = new ConcurrentHashMap<>();

    public AuthService(SelmeTix plugin) {
        this.plugin = plugin;
    }

    public boolean enabled() {
        return plugin.moduleActive("auth");
    }

    /**
     * Defaults to true when modules.auth.require-login is absent from the config.
     */
    public boolean requireLogin() {
        return plugin.getConfig().getBoolean("modules.auth.require-login", true);
    }

    /**
     * Checks run in this order: module off or login not required lets everyone through, then
     * admins and selmetix.auth.bypass holders pass, and only after that does membership in
     * loggedIn decide. Every event handler below relies on this result.
     */
    public boolean isLoggedIn(Player player) {
        if (!enabled() || !requireLogin()) {
            return true;
        }
        if (AdminAccess.isServerAdmin(player) || player.hasPermission("selmetix.auth.bypass")) {
            return true;
        }
        return loggedIn.contains(player.getUniqueId());
    }

    /**
     * Dropping the join snapshot means onMove has no stored position for this player from now on.
     */
    public void markLoggedIn(Player player) {
        loggedIn.add(player.getUniqueId());
        joinLoc.remove(player.getUniqueId());
        joinAt.remove(player.getUniqueId());
    }

    /**
     * Only clears the flag; with no join snapshot left, onMove falls back to the event's from
     * location.
     */
    public void markLoggedOut(Player player) {
        loggedIn.remove(player.getUniqueId());
    }

    public String portalUrl(Player player) {
        return portalUrlCache.getOrDefault(player.getUniqueId(), "");
    }

    public void registerAsync(Player player, String username, String password, Runnable ok, Consumer<String> fail) {
        if (!plugin.getCloudClient().enabled()) {
            fail.accept("云面板未启用，无法注册");
            return;
        }
        // For example, "  Steve " becomes "Steve", while null or "   " becomes the player's
        // Minecraft name.
        String user = username == null || username.isBlank() ? player.getName() : username.trim();
        String json = "{\"action\":\"register\",\"username\":\"" + esc(user) + "\",\"password\":\"" + esc(password)
                + "\",\"mc_name\":\"" + esc(player.getName()) + "\",\"mc_uuid\":\"" + player.getUniqueId() + "\"}";
        // On every outcome, exceptions included, this task goes back through runTask, so ok and
        // fail always execute on the main server thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String raw = plugin.getCloudClient().postRawReturn("/player_auth.php", json);
                // Success is a plain substring test for "ok":true, so a reply written with a space
                // after the colon counts as a failure.
                if (raw == null || !raw.contains("\"ok\":true")) {
                    String err = extract(raw, "error");
                    Bukkit.getScheduler().runTask(plugin, () -> fail.accept(err != null ? err : "注册失败"));
                    return;
                }
                String portal = extract(raw, "portal_url");
                if (portal != null) {
                    portalUrlCache.put(player.getUniqueId(), portal);
                }
                // State is updated before ok.run, so the callback already sees the player as
                // logged in and registered.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    markLoggedIn(player);
                    markRegistered(player, true);
                    ok.run();
                });
            } catch (Exception e) {
                // The exception message can be null, so fail may receive null here.
                Bukkit.getScheduler().runTask(plugin, () -> fail.accept(e.getMessage()));
            }
        });
    }

    /** 异步探测该玩家是否已在云面板注册（结果写入缓存，已缓存时直接回调） */
    public void checkRegisteredAsync(Player player, Consumer<Boolean> callback) {
        // Even a null player is answered on a later tick through runTask, so the callback never
        // runs inside this call.
        if (player == null) {
            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(false));
            return;
        }
        // A cached answer skips the network. onJoin clears the entry at each join, and a
        // successful register or login sets it to true.
        Boolean cached = registeredCache.get(player.getUniqueId());
        if (cached != null) {
            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(cached));
            return;
        }
        // When the cloud client is disabled the answer is false, and that false is not cached.
        if (!plugin.getCloudClient().enabled()) {
            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(false));
            return;
        }
        String json = "{\"action\":\"status\",\"mc_name\":\"" + esc(player.getName())
                + "\",\"mc_uuid\":\"" + player.getUniqueId() + "\"}";
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            boolean reg = false;
            try {
                String raw = plugin.getCloudClient().postRawReturn("/player_auth.php", json);
                // A null reply or any exception leaves reg false. That false is then cached, so
                // the player is treated as unregistered until the next join or a successful
                // register or login.
                reg = raw != null && raw.contains("\"registered\":true");
            } catch (Exception ignored) {
            }
            final boolean result = reg;
            registeredCache.put(player.getUniqueId(), result);
            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(result));
        });
    }

    /**
     * 仅返回本地已缓存的注册状态（不发起网络）；未探测过返回 null。
     */
    public Boolean cachedRegistered(Player player) {
        // Null comes back both for a null player and for a player never probed, so callers can
        // tell "unknown" apart from false.
        if (player == null) {
            return null;
        }
        return registeredCache.get(player.getUniqueId());
    }

    public void markRegistered(Player player, boolean registered) {
        if (player != null) {
            registeredCache.put(player.getUniqueId(), registered);
        }
    }

    /** 进服提示：云已注册→仅 login 提示；未注册→仅 register 提示（按该玩家端类型区分指令） */
    public void promptAuthTips(Player player) {
        // Returns early for anyone who already passes isLoggedIn, including admins and bypass
        // holders.
        if (player == null || !player.isOnline() || !enabled() || !requireLogin() || isLoggedIn(player)) {
            return;
        }
        // Client type is worked out before the async probe and captured for the callback.
        final boolean bedrock = plugin.getGeyserCompat() != null && plugin.getGeyserCompat().isBedrock(player);
        // The custom-screen wording applies only to non-Bedrock players, only when the hudui
        // module is active and only when the HUD bridge reports the mod.
        final boolean fabricScreen = !bedrock && plugin.moduleActive("hudui")
                && plugin.getHudBridge() != null && plugin.getHudBridge().hasMod(player);
        checkRegisteredAsync(player, registered -> {
            // The player may have left or logged in while the probe was running, so both are
            // checked again.
            if (!player.isOnline() || isLoggedIn(player)) {
                return;
            }
            if (registered) {
                if (fabricScreen) {
                    MessageUtil.send(player, "&e检测到已有账号，请在专端登录界面输入密码");
                } else if (bedrock) {
                    MessageUtil.send(player, "&b[基岩] &e账号已注册，请 &a/login <密码>");
                } else {
                    MessageUtil.send(player, "&e账号已注册，请 &a/login <密码> &e登录");
                }
            } else {
                if (fabricScreen) {
                    MessageUtil.send(player, "&e尚未注册，请在专端注册界面设置密码");
                } else if (bedrock) {
                    MessageUtil.send(player, "&b[基岩] &e尚未注册，请 &a/register <密码> <确认密码>");
                } else {
                    MessageUtil.send(player, "&e尚未注册，请 &a/register <密码> <确认密码>");
                }
            }
        });
    }

    public void loginAsync(Player player, String password, Runnable ok, Consumer<String> fail) {
        if (!plugin.getCloudClient().enabled()) {
            // When LicenseGuard reports OK, the hint names the config keys to check; otherwise it
            // carries LicenseGuard's failure reason.
            String hint = LicenseGuard.isOk()
                    ? "请检查 cloud.license-key / cloud.enabled"
                    : "完整性或反调试未通过: " + LicenseGuard.failReason();
            fail.accept("云面板未启用，无法登录（" + hint + "）");
            return;
        }
        String json = "{\"action\":\"login\",\"password\":\"" + esc(password)
                + "\",\"mc_name\":\"" + esc(player.getName()) + "\",\"mc_uuid\":\"" + player.getUniqueId() + "\"}";
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String raw = plugin.getCloudClient().postRawReturn("/player_auth.php", json);
                if (raw == null || !raw.contains("\"ok\":true")) {
                    String err = extract(raw, "error");
                    Bukkit.getScheduler().runTask(plugin, () -> fail.accept(err != null ? err : "登录失败"));
                    return;
                }
                String portal = extract(raw, "portal_url");
                if (portal != null) {
                    portalUrlCache.put(player.getUniqueId(), portal);
                }
                Bukkit.getScheduler().runTask(plugin, () -> {
                    markLoggedIn(player);
                    markRegistered(player, true);
                    ok.run();
                });
            } catch (Exception e) {
                Bukkit.getScheduler().runTask(plugin, () -> fail.accept(e.getMessage()));
            }
        });
    }

    /**
     * On success only ok runs; logged-in, registered and portal state stay as they were.
     */
    public void changePassAsync(Player player, String oldPassword, String newPassword, Runnable ok, Consumer<String> fail) {
        String json = "{\"action\":\"changepass\",\"password\":\"" + esc(oldPassword) + "\",\"new_password\":\"" + esc(newPassword)
                + "\",\"mc_name\":\"" + esc(player.getName()) + "\",\"mc_uuid\":\"" + player.getUniqueId() + "\"}";
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String raw = plugin.getCloudClient().postRawReturn("/player_auth.php", json);
                if (raw == null || !raw.contains("\"ok\":true")) {
                    String err = extract(raw, "error");
                    Bukkit.getScheduler().runTask(plugin, () -> fail.accept(err != null ? err : "修改失败"));
                    return;
                }
                Bukkit.getScheduler().runTask(plugin, ok);
            } catch (Exception e) {
                Bukkit.getScheduler().runTask(plugin, () -> fail.accept(e.getMessage()));
            }
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!enabled() || !requireLogin()) {
            return;
        }
        Player player = event.getPlayer();
        // Admins and bypass holders are marked logged in at once and get no tip or kick timers.
        if (AdminAccess.isServerAdmin(player) || player.hasPermission("selmetix.auth.bypass")) {
            markLoggedIn(player);
            return;
        }
        // Removing any earlier flag forces a returning player to authenticate again.
        loggedIn.remove(player.getUniqueId());
        // 每次进服清空注册状态缓存，由 promptAuthTips 重新探测
        registeredCache.remove(player.getUniqueId());
        // Cloning keeps the stored snapshot separate from the Location object that getLocation
        // returned.
        joinLoc.put(player.getUniqueId(), player.getLocation().clone());
        joinAt.put(player.getUniqueId(), System.currentTimeMillis());
        // 延迟 1 秒后探测注册状态并发送提示
        Bukkit.getScheduler().runTaskLater(plugin, () -> promptAuthTips(player), 20L);
        // 超时仍未登录则踢出；超时秒数最少 30 秒，默认 90 秒
        int timeoutSeconds = Math.max(30, plugin.getConfig().getInt("modules.auth.kick-timeout-seconds", 90));
        // The kick task is never cancelled; it checks isLoggedIn when it fires. With the default
        // 90 seconds it fires after 20 × 90 = 1800 ticks.
        Bukkit.getScheduler().runTaskLater(plugin,
                () -> {
                    if (player.isOnline() && !isLoggedIn(player)) {
                        // An unknown registration state (null) gets the register wording, the same
                        // as false.
                        Boolean reg = cachedRegistered(player);
                        String reason = reg != null && reg
                                ? "&c超时未登录，请重新进入后使用 /login <密码>"
                                : "&c超时未完成，请重新进入后使用 /register <密码> <确认>";
                        player.kickPlayer(MessageUtil.color(reason));
                    }
                },
                20L * timeoutSeconds);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        loggedIn.remove(id);
        joinLoc.remove(id);
        joinAt.remove(id);
        // 保留 registeredCache：仅在 onJoin 中重置。
    }

    /**
     * LOWEST priority runs before other listeners, and events already cancelled are skipped.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (isLoggedIn(event.getPlayer())) {
            return;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }
        // Only a change of block reverts the move, so turning the head or small moves inside one
        // block go through.
        if (from.getBlockX() != to.getBlockX() || from.getBlockZ() != to.getBlockZ() || from.getBlockY() != to.getBlockY()) {
            // Without a join snapshot, for example after markLoggedOut, the player is kept at the
            // from location.
            event.setTo(joinLoc.getOrDefault(event.getPlayer().getUniqueId(), from));
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (!isLoggedIn(event.getPlayer())) {
            event.setCancelled(true);
            MessageUtil.send(event.getPlayer(), authNeedMessage(event.getPlayer()));
        }
    }

    /**
     * Unlike the other handlers this one omits ignoreCancelled, so it also sees commands that were
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (isLoggedIn(event.getPlayer())) {
            return;
        }
        String msg = event.getMessage().toLowerCase(Locale.ROOT);
        // For example, "/L pw" is lowered to "/l pw", its label is "l", and the command is
        // allowed.
        if (AUTH_COMMANDS.contains(commandLabel(msg))) {
            return;
        }
        event.setCancelled(true);
        MessageUtil.send(event.getPlayer(), authNeedMessage(event.getPlayer()));
    }

    /**
     * Entries are compared against the output of commandLabel, so they carry no slash or
     * namespace.
     */
    private static final Set<String> AUTH_COMMANDS = Set.of(
            "login", "l", "register", "reg", "changepass", "cp", "selmetix", "gac", "登录", "注册");

    /**
     * Strips a leading slash, any arguments and the selmetix: namespace. For example,
     * "/selmetix:login pw" gives "login". The input is already lower-cased.
     */
    private static String commandLabel(String msg) {
        String body = msg.startsWith("/") ? msg.substring(1) : msg;
        int space = body.indexOf(' ');
        String label = space < 0 ? body : body.substring(0, space);
        return label.startsWith("selmetix:") ? label.substring("selmetix:".length()) : label;
    }

    /**
     * Cached true gives the login hint, cached false gives the register hint, and an unprobed
     * player gets the generic text.
     */
    private String authNeedMessage(Player player) {
        Boolean reg = cachedRegistered(player);
        if (reg != null && reg) {
            return "&c请先 &a/login <密码>";
        }
        if (reg != null) {
            return "&c请先 &a/register <密码> <确认密码>";
        }
        return "&c请先完成注册或登录";
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (!isLoggedIn(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (!isLoggedIn(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Each check cancels on its own, so an unauthenticated player can neither hit another
        // player nor be hit by one.
        if (event.getDamager() instanceof Player damager && !isLoggedIn(damager)) {
            event.setCancelled(true);
        }
        if (event.getEntity() instanceof Player player && !isLoggedIn(player)) {
            event.setCancelled(true);
        }
    }

    /**
     * Only backslash and double quote are escaped, and null becomes empty; for example a"b becomes
     * a\"b.
     */
    private static String esc(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String extract(String json, String key) {
        if (json == null) {
            return null;
        }
        // Matches "key": "value" with optional whitespace around the colon, and lets the value
        // contain backslash-escaped characters. Values that are not strings do not match and give
        // null. The key is placed into the pattern as written.
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").matcher(json);
        if (m.find()) {
            // Only \" and \\ are unescaped, so a captured a\"b comes back as a"b.
            return m.group(1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return null;
    }
}
