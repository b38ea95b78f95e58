// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.netty.channel.raknet;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.*;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.DatagramPacket;
import org.cloudburstmc.netty.channel.raknet.config.RakChannelOption;

/**
 * Stand-in for the Cloudburst RakNet type of the same name: a server channel over one plain UDP channel. It answers
 * unconnected pings (0x01/0x02) with RAK_ADVERTISEMENT and opens one {@link RakChildChannel} per client that sends an
 * open-connection request (0x05). It speaks no further RakNet and decodes no Bedrock packets.
 */
public class RakServerChannel extends AbstractServerChannel {
    private static final byte[] MAGIC = {0, -1, -1, 0, -2, -2, -2, -2, -3, -3, -3, -3, 0x12, 0x34, 0x56, 0x78};
    /** Bound servers by local port, so that a test can open a connection on one ({@link #connect}). */
    private static final Map<Integer, RakServerChannel> BOUND = new ConcurrentHashMap<>();

    private final DatagramChannel udp;
    private final Map<SocketAddress, RakChildChannel> children = new ConcurrentHashMap<>();
    private volatile byte[] advertisement;
    private volatile long guid;
    private volatile boolean open = true;
    private final ChannelConfig config = new DefaultChannelConfig(this) {
        @Override
        public <T> boolean setOption(ChannelOption<T> option, T value) {
            if (option == RakChannelOption.RAK_ADVERTISEMENT) advertisement = ByteBufUtil.getBytes((ByteBuf) value);
            else if (option == RakChannelOption.RAK_GUID) guid = (Long) value;
            else return super.setOption(option, value);
            return true;
        }
    };

    public RakServerChannel(DatagramChannel udp) { this.udp = udp; }

    /**
     * Stand-in extra for tests: opens {@code client}'s connection on the server bound to {@code port}, as its first
     * open-connection request would, and returns the child channel once the child handler has run on it.
     */
    public static Channel connect(int port, InetSocketAddress client) throws Exception {
        RakServerChannel server = BOUND.get(port);
        if (server == null) throw new IllegalStateException("No RakNet server bound on port " + port);
        RakChildChannel child = server.eventLoop().submit(() -> server.open(client)).get(5, TimeUnit.SECONDS);
        return child.ready.get(5, TimeUnit.SECONDS);
    }

    /** Runs on this channel's event loop; the ServerBootstrap acceptor registers the child and adds the child handler. */
    private RakChildChannel open(InetSocketAddress client) {
        RakChildChannel child = children.get(client);
        if (child != null) return child;
        RakChildChannel created = new RakChildChannel(this, client);
        children.put(client, created);
        created.pipeline().addLast(new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRegistered(ChannelHandlerContext ctx) {
                created.ready.complete(created);
                ctx.fireChannelRegistered();
            }
        });
        pipeline().fireChannelRead(created);
        return created;
    }

    void removeChild(SocketAddress client, RakChildChannel child) { children.remove(client, child); }

    @Override public ChannelConfig config() { return config; }

    @Override public boolean isOpen() { return open; }

    @Override public boolean isActive() { return open && udp.isActive(); }

    @Override protected boolean isCompatible(EventLoop loop) { return true; }

    @Override protected SocketAddress localAddress0() { return udp.localAddress(); }

    /** Registers the UDP channel on this channel's event loop and binds it; both complete inline on that loop. */
    @Override
    protected void doBind(SocketAddress local) throws Exception {
        udp.pipeline().addLast(new UdpHandler());
        ChannelFuture f = eventLoop().register(udp);
        if (f.isSuccess()) f = udp.bind(local);
        if (!f.isSuccess()) {
            udp.close();
            Throwable t = f.cause() != null ? f.cause() : new IllegalStateException("UDP bind did not complete");
            throw t instanceof Exception e ? e : new Exception(t);
        }
        BOUND.put(((InetSocketAddress) udp.localAddress()).getPort(), this);
    }

    @Override
    protected void doClose() {
        open = false;
        BOUND.values().remove(this);
        for (RakChildChannel c : children.values()) c.close();
        udp.close();
    }

    @Override protected void doBeginRead() {}

    private final class UdpHandler extends SimpleChannelInboundHandler<DatagramPacket> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
            ByteBuf in = packet.content();
            if (!in.isReadable()) return;
            int id = in.getUnsignedByte(in.readerIndex());
            byte[] adv = advertisement;
            if ((id == 0x01 || id == 0x02) && in.readableBytes() >= 9 && adv != null) {
                ByteBuf out = ctx.alloc().buffer(35 + adv.length);
                out.writeByte(0x1c).writeLong(in.getLong(in.readerIndex() + 1)).writeLong(guid).writeBytes(MAGIC)
                        .writeShort(adv.length).writeBytes(adv);
                ctx.writeAndFlush(new DatagramPacket(out, packet.sender()));
            } else if (id == 0x05) {
                // The first 0x05 request opens the child at once, and nothing is sent back. The
                // real RakNet server instead replies to the open-connection requests and makes a
                // child channel only once the connection handshake completes.
                open(packet.sender());
            }
        }
    }
}
