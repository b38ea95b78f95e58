/*
 * Holds the per-connection state of one Bedrock player: the Cloudburst session, fixed identity
 * fields, and mutable position, entity ids and view radius. The mutable fields are volatile so a
 * write on one thread is seen by readers on others. spawned is an AtomicBoolean so that a single
 * compareAndSet can guard the one-time join.
 */
package com.selmetix.bedrock;

import com.selmetix.SelmeTix;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.entity.Player;
import org.cloudburstmc.protocol.bedrock.BedrockServerSession;

/** 每个连入的基岩玩家一个会话对象。 */
public final class BedrockPlaySession {

    public final BedrockServerSession net;          // Cloudburst 会话
    public final UUID uuid;                         // 玩家 UUID
    public final String displayName;                // 协议显示名
    public final String bukkitName;                 // Bukkit 注册名
    public final long xuid;

    /** 已完成出生并创建过玩家实体，避免重复 join */
    public final AtomicBoolean spawned = new AtomicBoolean(false);

    public volatile Player bukkitPlayer;            // NMS 创建的玩家实体
    public volatile double x, y, z;
    public volatile float yaw, pitch;
    public volatile long runtimeEntityId;           // 客户端视角的实体 id
    public volatile long uniqueEntityId;
    /**
     * Starts at 8 until the client requests a radius.
     */
    public volatile int chunkRadius = 8;            // 客户端请求视距

    public BedrockPlaySession(BedrockServerSession net, UUID uuid, String displayName, String bukkitName, long xuid) {
        this.net = net;
        this.uuid = uuid;
        this.displayName = displayName;
        this.bukkitName = bukkitName;
        this.xuid = xuid;
    }

    public void disconnect(String reason) {
        // A null reason becomes "Disconnected", and any Throwable is ignored, so this does not
        // throw on an already closed session.
        try { net.disconnect(reason == null ? "Disconnected" : reason, false); } catch (Throwable ignored) {}
    }

    /**
     * Returns the static plugin instance rather than a reference stored in the session.
     */
    public SelmeTix plugin() { return SelmeTix.get(); }
}
