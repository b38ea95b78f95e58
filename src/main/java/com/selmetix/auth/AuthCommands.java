/*
 * Handles the register, login, changepass and logout commands for players only. Cheap argument
 * checks run on the spot, and the real work goes to AuthService's async methods with success and
 * error callbacks. A cached registration flag, when known, steers players to the right command
 * before any request is sent. Keywords in the service's error texts then update that cache. Tab
 * completion offers nothing.
 */
package com.selmetix.auth;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** 注册 / 登录命令 */
public final class AuthCommands implements CommandExecutor, TabCompleter {

    private final SelmeTix plugin;
    private final AuthService auth;

    public AuthCommands(SelmeTix plugin, AuthService auth) {
        this.plugin = plugin;
        this.auth = auth;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console and other non-player senders get a reply and are turned away.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("仅玩家可用");
            return true;
        }
        // With auth disabled every command silently does nothing; returning true avoids Bukkit
        // printing the usage text.
        if (!auth.enabled()) return true;

        // Switches on the command's registered name, not the label the player typed.
        switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "register", "reg", "注册" -> {
                if (!plugin.getConfig().getBoolean("modules.auth.allow-register", true)) {
                    MessageUtil.send(player, "&c当前禁止游戏内注册，请使用网站玩家入口。");
                    return true;
                }
                // null means the state is unknown; only a definite true blocks registration here.
                Boolean already = auth.cachedRegistered(player);
                if (already != null && already) {
                    MessageUtil.send(player, "&e你已注册，请直接 &a/login <密码>");
                    return true;
                }
                if (args.length < 1) {
                    MessageUtil.send(player, "&e用法: /register <密码> [确认密码]");
                    return true;
                }
                String pass = args[0];
                // The confirmation is optional and compared only when given, so "/register
                // secret1" alone is accepted.
                if (args.length >= 2 && !pass.equals(args[1])) {
                    MessageUtil.send(player, "&c两次密码不一致");
                    return true;
                }
                // Minimum six characters, so "abc12" is rejected before any request is sent.
                if (pass.length() < 6) {
                    MessageUtil.send(player, "&c密码至少 6 位");
                    return true;
                }
                MessageUtil.send(player, "&7正在注册…");
                // Returns at once; the outcome arrives later through one of the two callbacks.
                auth.registerAsync(
                        player,
                        player.getName(),
                        pass,
                        () -> {
                            MessageUtil.send(player, "&a注册成功并已登录！");
                            String url = auth.portalUrl(player);
                            if (url != null && !url.isBlank()) {
                                MessageUtil.send(player, "&e网页玩家中心: &f" + url);
                                MessageUtil.send(player, "&7可用同一账号密码在网页登录查看领地。");
                            }
                        },
                        err -> {
                            MessageUtil.send(player, "&c" + err);
                            // If the service says the account already exists, the cache is set to
                            // true so the next /register stops early.
                            if (err != null && (err.contains("已注册") || err.contains("存在"))) {
                                auth.markRegistered(player, true);
                                MessageUtil.send(player, "&e请使用 &a/login <密码>");
                            }
                        });
            }
            case "login", "l", "登录" -> {
                if (args.length < 1) {
                    MessageUtil.send(player, "&e用法: /login <密码>");
                    return true;
                }
                Boolean reg = auth.cachedRegistered(player);
                // Only a cached false blocks login; an unknown state lets the request through to
                // the service.
                if (reg != null && !reg) {
                    MessageUtil.send(player, "&e你还没有账号，请先 &a/register <密码> <确认密码>");
                    return true;
                }
                MessageUtil.send(player, "&7正在登录…");
                auth.loginAsync(
                        player,
                        args[0],
                        () -> {
                            MessageUtil.send(player, "&a登录成功，欢迎回来！");
                            String url = auth.portalUrl(player);
                            if (url != null && !url.isBlank()) {
                                MessageUtil.send(player, "&e网页玩家中心: &f" + url);
                            }
                        },
                        err -> {
                            MessageUtil.send(player, "&c" + err);
                            // Error texts meaning "not registered", "does not exist" or "none"
                            // flip the cache to false, which steers later attempts to /register.
                            if (err != null
                                    && (err.contains("未注册") || err.contains("不存在") || err.contains("没有"))) {
                                auth.markRegistered(player, false);
                                MessageUtil.send(player, "&e请先 &a/register <密码> <确认密码>");
                            }
                        });
            }
            case "changepass", "cp", "改密" -> {
                if (args.length < 2) {
                    MessageUtil.send(player, "&e用法: /changepass <旧密码> <新密码>");
                    return true;
                }
                // Only the new password's length is checked locally; verifying the old one is left
                // to the service.
                if (args[1].length() < 6) {
                    MessageUtil.send(player, "&c新密码至少 6 位");
                    return true;
                }
                auth.changePassAsync(player, args[0], args[1],
                        () -> MessageUtil.send(player, "&a密码已修改（网站同步生效）"),
                        err -> MessageUtil.send(player, "&c" + err));
            }
            case "logout", "登出" -> {
                // The logged-out state is set before any kick, so a player who is not kicked must
                // /login again to be treated as logged in.
                auth.markLoggedOut(player);
                MessageUtil.send(player, "&e已登出，请重新 /login");
                if (auth.requireLogin()) {
                    player.kickPlayer(MessageUtil.color("&e已登出，请重新进入并 /login"));
                }
            }
            default -> MessageUtil.send(player, "&c未知指令");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list gives no suggestions; returning null would make Bukkit suggest online
        // player names.
        return Collections.emptyList();
    }
}
