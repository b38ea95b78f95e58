/*
 * Builds a server-side player entity by reflection for a Bedrock connection and returns its Bukkit
 * Player view, or null on failure. tryJoin gets the server handle and the world handle, makes a
 * GameProfile via newGameProfile, then scans ServerPlayer's public constructors for one taking
 * server, level and profile, with defaultArg filling any extra parameters. The move to the target
 * location is scheduled on the main thread rather than done inline. Reflection failures are logged
 * and turned into null, so the caller can keep the protocol session running without an entity.
 */
package com.selmetix.bedrock;

import com.selmetix.SelmeTix;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * 基岩玩家 NMS 注入：通过反射构造 ServerPlayer 并取得其 Bukkit 实体。
 */
public final class BedrockNmsPlayerFactory {

    /**
     * Static helpers only; never instantiated.
     */
    private BedrockNmsPlayerFactory() {}

    /** 创建玩家实体；失败时返回 null。 */
    public static Player tryJoin(SelmeTix plugin, UUID uuid, String name, Location loc) {
        final Logger log = plugin.getLogger();
        // The world is required because its handle becomes the level argument of the ServerPlayer
        // constructor.
        if (loc == null || loc.getWorld() == null) {
            log.warning("[Bedrock] 无可用世界，无法生成玩家 " + name);
            return null;
        }

        // 已在线则直接返回
        Player existing = Bukkit.getPlayer(uuid);
        // A player already online under this UUID is reused, so no second entity is built; a known
        // but offline player falls through to construction.
        if (existing != null && existing.isOnline()) return existing;

        try {
            Object craftServer = Bukkit.getServer();
            // getServer on the Bukkit server object yields the underlying Minecraft server; if the
            // server class has no such method, the exception lands in the outer catch and null is
            // returned.
            Method getServer = craftServer.getClass().getMethod("getServer");
            Object minecraftServer = getServer.invoke(craftServer);

            // 创建 GameProfile 作为 NMS 层的玩家身份
            Object profile = newGameProfile(uuid, name);

            // 寻找 ServerPlayer ctor：接受 (MinecraftServer, ServerLevel, GameProfile)
            Object serverPlayer = null;
            Class<?> spClass = Class.forName("net.minecraft.server.level.ServerPlayer");
            // getHandle on the Bukkit world gives the level object passed as the second
            // constructor argument.
            Object worldServer = loc.getWorld().getClass().getMethod("getHandle").invoke(loc.getWorld());

            // getConstructors has no defined order, so the first constructor that both matches and
            // instantiates without error wins.
            for (Constructor<?> ctor : spClass.getConstructors()) {
                Class<?>[] p = ctor.getParameterTypes();
                // Any exception from a candidate, including a type mismatch inside newInstance, is
                // swallowed and the next constructor is tried.
                try {
                    // MinecraftServer, ServerLevel, GameProfile
                    if (p.length == 3
                            && p[0].isAssignableFrom(minecraftServer.getClass())
                            && p[1].isAssignableFrom(worldServer.getClass())
                            && p[2].isInstance(profile)) {
                        serverPlayer = ctor.newInstance(minecraftServer, worldServer, profile);
                        break;
                    }
                    // MinecraftServer, ServerLevel, GameProfile, ClientInformation, ...
                    if (p.length >= 4 && p[2].getName().contains("GameProfile")) {
                        // This wider form checks only the third parameter's type name, not the
                        // first two, so a wrong server or level type shows up as a newInstance
                        // failure and is skipped.
                        Object[] args = new Object[p.length];
                        args[0] = minecraftServer;
                        args[1] = worldServer;
                        args[2] = profile;
                        for (int i = 3; i < p.length; i++) {
                            args[i] = defaultArg(p[i]);
                        }
                        serverPlayer = ctor.newInstance(args);
                        break;
                    }
                } catch (Throwable ignored) { /* 尝试下一个 */ }
            }
            // serverPlayer stays null when no constructor matched or every match threw.
            if (serverPlayer == null) {
                log.warning("[Bedrock] 无法构造 ServerPlayer（NMS 构造变化），玩家 " + name + " 暂以协议会话运行");
                return null;
            }

            // getBukkitEntity()
            Method getBukkit = serverPlayer.getClass().getMethod("getBukkitEntity");
            // getBukkitEntity is resolved on the runtime class and its result cast to Player; a
            // failed cast also ends in the outer catch.
            Player player = (Player) getBukkit.invoke(serverPlayer);

            // 设置位置
            Bukkit.getScheduler().runTask(plugin, () -> {
                try {
                    // This runs later on the main thread via the scheduler, so the returned player
                    // may not yet be at loc when tryJoin returns.
                    player.teleport(loc);
                } catch (Throwable t) {
                    plugin.getLogger().warning("[Bedrock] teleport: " + t.getMessage());
                }
            });

            log.info("[Bedrock] NMS 玩家实体已创建: " + name + " (" + uuid + ")");
            return player;
        } catch (Throwable t) {
            // Any Throwable, including a missing NMS class, becomes a logged null.
            log.warning("[Bedrock] NMS 注入失败: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return null;
        }
    }

    /**
     * Prefers a (UUID, String) constructor; otherwise the first public constructor with two or
     * more parameters gets values by type, e.g. (String, UUID, other) receives (name, uuid, null).
     * If no constructor has two parameters, the original NoSuchMethodException is rethrown.
     */
    private static Object newGameProfile(UUID uuid, String name) throws Exception {
        Class<?> gp = Class.forName("com.mojang.authlib.GameProfile");
        try {
            return gp.getConstructor(UUID.class, String.class).newInstance(uuid, name);
        } catch (NoSuchMethodException e) {
            for (Constructor<?> c : gp.getConstructors()) {
                if (c.getParameterCount() >= 2) {
                    Object[] args = new Object[c.getParameterCount()];
                    Class<?>[] pt = c.getParameterTypes();
                    for (int i = 0; i < pt.length; i++) {
                        if (pt[i] == UUID.class) args[i] = uuid;
                        else if (pt[i] == String.class) args[i] = name;
                        else args[i] = null;
                    }
                    return c.newInstance(args);
                }
            }
            throw e;
        }
    }

    /**
     * Reference types get null, except a type whose name contains ClientInformation, which gets
     * its static createDefault result when that call works. Listed primitives get false or zero.
     * Other primitives such as char or byte get null, which newInstance rejects, so that
     * constructor is skipped.
     */
    private static Object defaultArg(Class<?> type) {
        if (!type.isPrimitive()) {
            if (type.getName().contains("ClientInformation")) {
                try {
                    Method createDefault = type.getMethod("createDefault");
                    return createDefault.invoke(null);
                } catch (Throwable ignored) {}
            }
            return null;
        }
        if (type == boolean.class) return Boolean.FALSE;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0.0f;
        if (type == double.class) return 0.0d;
        return null;
    }
}
