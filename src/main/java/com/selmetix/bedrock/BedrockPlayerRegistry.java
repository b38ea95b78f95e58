/*
 * Indexes live Bedrock sessions in two concurrent maps, by UUID and by lower-cased Bukkit name,
 * which register and unregister update together, and separately tracks which UUIDs have logged in.
 * A Player lookup tries the UUID first and falls back to the name. isAuthed defers to the auth
 * service, treating everyone as logged in when login is not required.
 */
package com.selmetix.bedrock;

import com.selmetix.SelmeTix;
import com.selmetix.auth.AuthService;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * 基岩玩家注册表：
 *   - 查询“是否基岩玩家”
 *   - 维护在线列表
 */
public final class BedrockPlayerRegistry {

    private final SelmeTix plugin;
    private final Map<UUID, BedrockPlaySession> byUuid = new ConcurrentHashMap<>();
    /**
     * Keys are lower-cased, so name lookups ignore case.
     */
    private final Map<String, BedrockPlaySession> byName = new ConcurrentHashMap<>();

    /** 已登录的基岩玩家 UUID */
    private final Set<UUID> authed = ConcurrentHashMap.newKeySet();

    public BedrockPlayerRegistry(SelmeTix plugin) { this.plugin = plugin; }

    public void register(BedrockPlaySession session) {
        byUuid.put(session.uuid, session);
        // A second session with the same name in a different case replaces the first in byName.
        byName.put(session.bukkitName.toLowerCase(), session);
    }

    public void unregister(BedrockPlaySession session) {
        byUuid.remove(session.uuid);
        byName.remove(session.bukkitName.toLowerCase());
    }

    public Collection<BedrockPlaySession> all() {
        // A read-only live view: later register and unregister calls show through it.
        return Collections.unmodifiableCollection(byUuid.values());
    }

    /**
     * The authed set is independent of the session maps; unregister does not touch it, so
     * clearAuthed must be called on its own.
     */
    public void markAuthed(UUID uuid) { if (uuid != null) authed.add(uuid); }
    public void clearAuthed(UUID uuid) { if (uuid != null) authed.remove(uuid); }

    /**
     * 该 UUID 是否视为已登录：
     * - 总开关或强制登录关闭：始终 true
     * - 强制登录：仅当已 {@link #markAuthed} 后为 true
     */
    public boolean isAuthed(UUID uuid) {
        AuthService auth = auth();
        // For example, with auth disabled this returns true for any UUID, null included.
        if (auth == null || !auth.enabled() || !auth.requireLogin()) return true;
        return uuid != null && authed.contains(uuid);
    }

    public BedrockPlaySession byPlayer(Player p) {
        if (p == null) return null;
        BedrockPlaySession s = byUuid.get(p.getUniqueId());
        if (s != null) return s;
        // The fallback matches a Player whose UUID is not a key but whose name equals a session's
        // Bukkit name, ignoring case.
        return byName.get(p.getName().toLowerCase());
    }

    /** 是否由基岩会话承载 */
    public boolean isBedrock(Player p) {
        return byPlayer(p) != null;
    }

    /** 第一个世界的出生点（方块中心）；无世界时为 null */
    public Location spawnLocation() {
        // Uses the first world in Bukkit's list; with no worlds loaded it returns null.
        World w = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        if (w == null) return null;
        Location sp = w.getSpawnLocation();
        // Shifts to the block centre, e.g. a spawn at (10, 64, -3) becomes (10.5, 64, -2.5); the
        // clone keeps the shift off the spawn object itself.
        return sp.clone().add(0.5, 0, 0.5);
    }

    public AuthService auth() { return plugin.getAuthService(); }
}
