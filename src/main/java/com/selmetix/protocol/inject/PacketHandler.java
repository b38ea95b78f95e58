/*
 * Sits in one player's Netty pipeline, wrapping each inbound message and each outbound write in a
 * PacketEvent that it passes to the ProtocolManager. It does work only when the manager reports a
 * listener for that direction; otherwise messages pass through unchanged. After dispatch, a
 * cancelled event drops the message, and otherwise the container's handle is forwarded, so a
 * listener can swap the packet.
 */
package com.selmetix.protocol.inject;

import com.selmetix.protocol.PacketContainer;
import com.selmetix.protocol.PacketDirection;
import com.selmetix.protocol.PacketEvent;
import com.selmetix.protocol.PacketType;
import com.selmetix.protocol.ProtocolManager;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.logging.Level;

import org.bukkit.entity.Player;

/**
 * 注入在玩家 Channel 的 pipeline：{@link #channelRead} 拦截入站（CLIENT → 服务端），
 * {@link #write} 拦截出站（SERVER → 客户端）。
 */
public final class PacketHandler extends ChannelDuplexHandler {

    /** pipeline 中本 handler 的名称，避免与 packet_handler 冲突 */
    public static final String HANDLER_NAME = "selmetix_protocol";

    private final ProtocolManager manager;
    private final Player player;

    public PacketHandler(ProtocolManager manager, Player player) {
        this.manager = manager;
        this.player = player;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The flag check skips the type lookup and allocations for every packet when no receiving
        // listener exists.
        if (msg != null && manager.hasReceivingListeners()) {
            try {
                PacketType type = PacketType.fromHandle(msg, PacketDirection.CLIENT);
                PacketEvent event = new PacketEvent(
                        player,
                        PacketDirection.CLIENT,
                        new PacketContainer(type, msg),
                        !ctx.channel().eventLoop().inEventLoop());
                manager.dispatchReceiving(event);
                if (event.isCancelled()) {
                    return; // 不再向后续 handler 传递
                }
                // Read back after dispatch so a replacement handle set by a listener is what
                // travels on.
                msg = event.getPacket().getHandle();
            } catch (Throwable t) {
                manager.getPlugin().getLogger().log(Level.FINE, "[GProtocol] inbound fail", t);
            }
        }
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg != null && manager.hasSendingListeners()) {
            try {
                PacketType type = PacketType.fromHandle(msg, PacketDirection.SERVER);
                PacketEvent event = new PacketEvent(
                        player,
                        PacketDirection.SERVER,
                        new PacketContainer(type, msg),
                        !ctx.channel().eventLoop().inEventLoop());
                manager.dispatchSending(event);
                if (event.isCancelled()) {
                    // Completing the promise successfully makes the writer's future finish as if
                    // the packet was sent, though later handlers never see it.
                    promise.setSuccess();
                    return;
                }
                msg = event.getPacket().getHandle();
            } catch (Throwable t) {
                manager.getPlugin().getLogger().log(Level.FINE, "[GProtocol] outbound fail", t);
            }
        }
        super.write(ctx, msg, promise);
    }
}
