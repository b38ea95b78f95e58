/*
 * Decides whether a player counts as a server administrator through a cascade that returns true at
 * the first passing check: operator status, a wildcard node, permissions listed in the plugin
 * config, the fixed AUTO_PERMS list, then a name-pattern scan of every granted effective
 * permission. Each step catches any Throwable and falls through, so the caller never sees an
 * exception and gets false only when every check misses. serverCore builds a display label for the
 * running server with its own fallbacks.
 */
package com.selmetix.util;

import com.selmetix.SelmeTix;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * 服主/管理员判定。
 */
public final class AdminAccess {

    private static final String[] AUTO_PERMS = {
            "*",
            "minecraft.command.op",
            "minecraft.command.ban",
            "minecraft.command.ban-ip",
            "minecraft.command.stop",
            "bukkit.command.op",
            "bukkit.command.ban",
            "bukkit.command.stop",
            "bukkit.command.kick",
            "minecraft.command.kick",
            "essentials.*",
            "essentials.gamemode.creative",
            "essentials.ban",
            "cmi.admin",
            "luckperms.*",
            "selmetix.admin",
            "selmetix.world.admin",
            "selmetix.claim.admin",
            "selmetix.plot.admin"
    };

    private AdminAccess() {
    }

    public static boolean isServerAdmin(Player player) {
        if (player == null) {
            return false;
        }
        try {
            if (player.isOp()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (player.hasPermission("*") || player.hasPermission("*.*")) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        // SelmeTix.get() can return null here, in which case the configured list is skipped and
        // the cascade goes straight to AUTO_PERMS.
        SelmeTix plugin = SelmeTix.get();
        if (plugin != null) {
            for (String perm : configuredPerms(plugin)) {
                if (has(player, perm)) {
                    return true;
                }
            }
        }
        for (String perm : AUTO_PERMS) {
            if (has(player, perm)) {
                return true;
            }
        }

        try {
            // Scans every effective node; negated entries (value false) are skipped so they never
            // grant admin.
            for (PermissionAttachmentInfo pai : player.getEffectivePermissions()) {
                if (!pai.getValue()) {
                    continue;
                }
                String n = pai.getPermission().toLowerCase(Locale.ROOT);
                // Example: a granted "shop.admin.*" passes here because it ends with ".*" and
                // contains admin, while "shop.*" alone does not.
                if (n.equals("*") || (n.endsWith(".*") && (n.contains("admin") || n.contains("owner")))) {
                    return true;
                }
                // Strips the "group." prefix and tests the remainder, so "group.staff" and
                // "group.superadmin" both pass.
                if (n.startsWith("group.") && isAdminGroupName(n.substring("group.".length()))) {
                    return true;
                }
                // Substring test for the admin fragments; owner, master and op count only as
                // whole dot-separated segments.
                if (isAdminNodeName(n)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Null or blank entries are rejected, the node is trimmed before lookup, and any error from
     * hasPermission counts as not held.
     */
    private static boolean has(Player player, String perm) {
        if (perm == null || perm.isBlank()) {
            return false;
        }
        try {
            return player.hasPermission(perm.trim());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads the world-protect key first and the settings key only when that one is missing or
     * blank; runs of commas, semicolons and newlines split it, so "a.b, c.d;;e" gives [a.b, c.d,
     * e].
     */
    private static List<String> configuredPerms(SelmeTix plugin) {
        List<String> out = new ArrayList<>();
        String raw = plugin.getConfig().getString("modules.worldprotect.admin-permissions", "");
        if (raw == null || raw.isBlank()) {
            raw = plugin.getConfig().getString("settings.admin-permissions", "");
        }
        if (raw == null || raw.isBlank()) {
            return out;
        }
        for (String p : raw.split("[,;\\n]+")) {
            if (!p.isBlank()) {
                out.add(p.trim());
            }
        }
        return out;
    }

    /**
     * Exact names cover short forms such as mod and op; the contains tests widen the match, so
     * "headadmin" or "coowner" also pass.
     */
    private static boolean isAdminGroupName(String group) {
        String g = group.toLowerCase(Locale.ROOT);
        return g.equals("admin") || g.equals("admins") || g.equals("owner") || g.equals("owners")
                || g.equals("master") || g.equals("root") || g.equals("manager") || g.equals("mod")
                || g.equals("moderator") || g.equals("staff") || g.equals("op")
                || g.contains("admin") || g.contains("owner") || g.contains("管理") || g.contains("服主");
    }

    /**
     * Example: "team.owner.chat" passes because owner is a whole segment, while "shop.open" fails
     * since no segment equals op.
     */
    private static boolean isAdminNodeName(String n) {
        return n.contains("admin")
                || n.contains("管理")
                || n.contains("服主")
                || n.matches("(.*\\.)?(owner|master|op)(\\..*)?");
    }

    /** 服务端核心标签 */
    public static String serverCore() {
        // Falls back from the ServerVersion labels to Bukkit's name and version, using "Bukkit"
        // and "?" for nulls, then to "Unknown" if Bukkit also throws.
        try {
            return ServerVersion.coreLabel() + " / " + ServerVersion.raw();
        } catch (Throwable t) {
            try {
                String name = Bukkit.getName();
                String ver = Bukkit.getVersion();
                return (name == null ? "Bukkit" : name) + " / " + (ver == null ? "?" : ver);
            } catch (Throwable t2) {
                return "Unknown";
            }
        }
    }
}
