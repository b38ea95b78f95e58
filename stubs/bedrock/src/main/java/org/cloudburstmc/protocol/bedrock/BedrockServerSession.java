// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;
import org.cloudburstmc.netty.channel.raknet.RakServerChannel;
import org.cloudburstmc.protocol.bedrock.codec.BedrockCodec;
import org.cloudburstmc.protocol.bedrock.data.PacketCompressionAlgorithm;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacketHandler;
import org.cloudburstmc.protocol.common.PacketSignal;

/**
 * Stand-in for the Cloudburst Bedrock protocol type of the same name. Nothing is encoded: every packet the server
 * sends is appended to {@link #sent}, and {@link #receive} hands a client packet to the packet handler.
 */
public class BedrockServerSession {
    private static final AttributeKey<BedrockServerSession> SESSION = AttributeKey.valueOf("standin-bedrock-session");

    /** Every packet sent to the client, in order (sendPacket and sendPacketImmediately alike). */
    public final List<BedrockPacket> sent = new CopyOnWriteArrayList<>();
    private final Channel channel;
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile BedrockCodec codec;
    private volatile BedrockPacketHandler packetHandler;
    private volatile PacketCompressionAlgorithm compression;

    /** A session on no connection (e.g. for a test subclass). */
    public BedrockServerSession() { this(null); }

    public BedrockServerSession(Channel channel) {
        this.channel = channel;
        if (channel != null) {
            channel.attr(SESSION).set(this);
            channel.closeFuture().addListener(f -> close("Disconnected"));
        }
    }

    /** Stand-in extra for tests: connects {@code client} to the Bedrock server bound on {@code port} and returns its session. */
    public static BedrockServerSession connect(int port, InetSocketAddress client) throws Exception {
        return RakServerChannel.connect(port, client).attr(SESSION).get();
    }

    /** Stand-in extra for tests: the client sends {@code packet}; it reaches the matching handler method. */
    public PacketSignal receive(BedrockPacket packet) {
        BedrockPacketHandler h = packetHandler;
        return h == null || closed.get() ? PacketSignal.UNHANDLED : packet.handle(h);
    }

    public void setCodec(BedrockCodec codec) { this.codec = codec; }

    public void setPacketHandler(BedrockPacketHandler packetHandler) { this.packetHandler = packetHandler; }

    public SocketAddress getSocketAddress() { return channel == null ? null : channel.remoteAddress(); }

    public void sendPacket(BedrockPacket packet) { sent.add(packet); }

    public void sendPacketImmediately(BedrockPacket packet) { sent.add(packet); }

    /**
     * This stub only stores the algorithm; the real session switches the connection's packet
     * compression to it.
     */
    public void setCompression(PacketCompressionAlgorithm algorithm) { this.compression = algorithm; }

    /** Closes the session; the packet handler's onDisconnect runs on the calling thread. */
    public void disconnect(CharSequence reason, boolean hideReason) {
        // hideReason is ignored and no disconnect packet is added to sent, unlike the real
        // session, which sends the client a disconnect packet carrying the reason before closing.
        close(reason == null ? "Disconnected" : reason.toString());
        if (channel != null) channel.close();
    }

    private void close(String reason) {
        if (!closed.compareAndSet(false, true)) return;
        BedrockPacketHandler h = packetHandler;
        if (h != null) h.onDisconnect(reason);
    }
}
