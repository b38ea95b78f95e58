// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.netty.channel.raknet;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.CompletableFuture;

import io.netty.channel.*;

/** Stand-in for the Cloudburst RakNet type of the same name: one client's connection. Writes are dropped (the Bedrock session records its packets). */
public class RakChildChannel extends AbstractChannel {
    private static final ChannelMetadata METADATA = new ChannelMetadata(false);

    private final InetSocketAddress remote;
    private final ChannelConfig config = new DefaultChannelConfig(this);
    /** Completed once the channel is registered and its child handler has run. */
    final CompletableFuture<Channel> ready = new CompletableFuture<>();
    private volatile boolean open = true;

    RakChildChannel(RakServerChannel parent, InetSocketAddress remote) {
        super(parent);
        this.remote = remote;
    }

    @Override public RakServerChannel parent() { return (RakServerChannel) super.parent(); }

    @Override public ChannelConfig config() { return config; }

    @Override public boolean isOpen() { return open; }

    @Override public boolean isActive() { return open; }

    @Override public ChannelMetadata metadata() { return METADATA; }

    @Override
    protected AbstractUnsafe newUnsafe() {
        return new AbstractUnsafe() {
            @Override
            public void connect(SocketAddress remoteAddress, SocketAddress localAddress, ChannelPromise promise) {
                promise.setFailure(new UnsupportedOperationException("accepted channel"));
            }
        };
    }

    @Override protected boolean isCompatible(EventLoop loop) { return true; }

    @Override protected SocketAddress localAddress0() { return parent().localAddress(); }

    @Override protected SocketAddress remoteAddress0() { return remote; }

    @Override protected void doBind(SocketAddress localAddress) { throw new UnsupportedOperationException("accepted channel"); }

    @Override protected void doDisconnect() { doClose(); }

    @Override
    protected void doClose() {
        open = false;
        parent().removeChild(remote, this);
    }

    /**
     * Nothing is ever read into this channel in this stub, unlike the real child channel, which
     * passes the client's RakNet messages into its pipeline.
     */
    @Override protected void doBeginRead() {}

    @Override
    protected void doWrite(ChannelOutboundBuffer in) {
        while (in.current() != null) in.remove();
    }
}
