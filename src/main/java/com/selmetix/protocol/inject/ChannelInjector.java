/*
 * Installs a PacketHandler into each online player's Netty pipeline and removes it when the player
 * leaves. start registers the join and quit handlers and injects players already online. A join
 * injects one scheduler tick later, and a quit removes the handler. All pipeline changes run on
 * the channel's own event loop. The UUID-to-channel map remembers which channel got the handler,
 * so uninject can reach it without reflection.
 */
package com.selmetix.protocol.inject;

import com.selmetix.protocol.ProtocolManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * 玩家登录时向 Netty Pipeline 插入 {@link PacketHandler}；退出时移除。
 * 独立 handler name，避免修改内置 {@code packet_handler}。
 */
public final class ChannelInjector implements Listener {

    private final ProtocolManager manager;
    private final Plugin plugin;
    /**
     * An entry is written only after the handler was added on the event loop, and is removed by
     * uninject or cleared by shutdown.
     */
    private final Map<UUID, Channel> channels = new ConcurrentHashMap<>();

    public ChannelInjector(ProtocolManager manager) {
        this.manager = manager;
        this.plugin = manager.getPlugin();
    }

    /** 启动监听 + 已在线玩家补注入 */
    public void start() {
        // Registering before the loop means a player who joins while the loop runs is still caught
        // by onJoin.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        for (Player p : Bukkit.getOnlinePlayers()) {
            inject(p);
        }
    }

    public void shutdown() {
        HandlerList.unregisterAll(this);
        for (Player p : Bukkit.getOnlinePlayers()) {
            uninject(p);
        }
        // Drops entries that the per-player uninject calls did not remove, such as those of
        // players no longer online.
        channels.clear();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        // 延后到下一 tick 再注入
        Bukkit.getScheduler().runTask(plugin, () -> inject(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        uninject(event.getPlayer());
    }

    /**
     * 向可反射得到的玩家 Channel 插入 handler（已存在则替换）。
     */
    public void inject(Player player) {
        // This also skips a player who quit during the one-tick delay from onJoin.
        if (player == null || !player.isOnline()) return;
        try {
            Object raw = NmsAccess.getChannel(player);
            // Reflection yields an Object, so it is checked to be a Netty Channel before use.
            // Otherwise the player stays uninjected and a warning names the actual class.
            if (!(raw instanceof Channel channel)) {
                plugin.getLogger().warning("[GProtocol] Channel 类型异常: " + (raw == null ? "null" : raw.getClass()));
                return;
            }

            // Queued onto the channel's event loop so the pipeline is not edited while that loop
            // handles packets. inject therefore returns before the handler exists, and failures
            // inside are logged from the loop thread.
            channel.eventLoop().execute(() -> {
                try {
                    ChannelPipeline pipe = channel.pipeline();
                    // Netty rejects duplicate handler names, so an existing instance is removed
                    // first. This makes a repeated inject, for example from start and onJoin for
                    // the same player, a replacement.
                    if (pipe.get(PacketHandler.HANDLER_NAME) != null) {
                        pipe.remove(PacketHandler.HANDLER_NAME);
                    }
                    PacketHandler handler = new PacketHandler(manager, player);
                    // 优先插在 packet_handler 之前
                    if (pipe.get("packet_handler") != null) {
                        pipe.addBefore("packet_handler", PacketHandler.HANDLER_NAME, handler);
                    } else if (pipe.last() != null) {
                        pipe.addBefore(pipe.lastContext().name(), PacketHandler.HANDLER_NAME, handler);
                    } else {
                        pipe.addLast(PacketHandler.HANDLER_NAME, handler);
                    }
                    channels.put(player.getUniqueId(), channel);
                } catch (Exception ex) {
                    plugin.getLogger().log(Level.WARNING, "[GProtocol] 注入失败 " + player.getName(), ex);
                }
            });
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "[GProtocol] 获取 Channel 失败 " + player.getName() + ": " + ex.getMessage());
        }
    }

    public void uninject(Player player) {
        if (player == null) return;
        // Falls back to reflection when no entry exists, e.g. injection still queued or never
        // recorded, since the handler may still be in the pipeline.
        Channel channel = channels.remove(player.getUniqueId());
        if (channel == null) {
            try {
                Object raw = NmsAccess.getChannel(player);
                if (raw instanceof Channel ch) channel = ch;
            } catch (Exception ignored) {
            }
        }
        if (channel == null) return;

        Channel ch = channel;
        Runnable rem = () -> {
            try {
                if (ch.pipeline().get(PacketHandler.HANDLER_NAME) != null) {
                    ch.pipeline().remove(PacketHandler.HANDLER_NAME);
                }
            } catch (Exception ignored) {
            }
        };
        // Runs inline when already on the loop. Otherwise it is queued, so uninject can return
        // before the handler is actually gone.
        if (ch.eventLoop().inEventLoop()) {
            rem.run();
        } else {
            ch.eventLoop().execute(rem);
        }
    }

    public Channel getChannel(Player player) {
        // Returns null for a null player, and for any player not currently recorded as injected.
        return player == null ? null : channels.get(player.getUniqueId());
    }
}
