/*
 * Runs a UDP listener on Netty using Cloudburst's RakNet channel factory and Bedrock server
 * initializer, answering pings with a pong built from the codec table and handing each new session
 * to a BedrockSessionHandler. start first tears down any earlier listener, then bootstraps the
 * codec table, builds the advertisement, creates an event loop group and binds. stop closes the
 * channel before shutting down the group. Both are synchronized so they never interleave on the
 * shared channel and group fields, while isRunning reads channel without the lock.
 */
package com.selmetix.bedrock;

import com.selmetix.SelmeTix;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;
import java.util.concurrent.ThreadLocalRandom;

import org.cloudburstmc.netty.channel.raknet.RakChannelFactory;
import org.cloudburstmc.netty.channel.raknet.config.RakChannelOption;
import org.cloudburstmc.protocol.bedrock.BedrockPong;
import org.cloudburstmc.protocol.bedrock.BedrockServerSession;
import org.cloudburstmc.protocol.bedrock.codec.BedrockCodec;
import org.cloudburstmc.protocol.bedrock.netty.initializer.BedrockServerInitializer;

/** Cloudburst RakNet+多版本协议UDP 监听（Netty）。 */
public final class BedrockNetworkServer {

    private final SelmeTix plugin;
    private final BedrockBridgeService bridge;
    /**
     * group and channel are set together by start and cleared by stop; null means nothing is
     * listening.
     */
    private NioEventLoopGroup group;
    private Channel channel;

    public BedrockNetworkServer(SelmeTix plugin, BedrockBridgeService bridge) {
        this.plugin = plugin;
        this.bridge = bridge;
    }

    public synchronized void start(String address, int port, String motd, int maxPlayers) throws Exception {
        // Calling stop first means a repeated start releases the old port and event loop threads
        // before binding again; otherwise the previous group would keep running and the new bind
        // could hit the same port.
        stop();
        // The codec table must be bootstrapped before advertise, minProtocol and count are read
        // below and in initSession.
        BedrockCodecs.bootstrap(plugin.getLogger());
        BedrockCodec advertise = BedrockCodecs.advertise();
        // The same random id goes into the pong and into RAK_GUID, so the advertised server id
        // matches the RakNet GUID.
        long serverId = ThreadLocalRandom.current().nextLong();
        // A null motd falls back to "SelmeTix", and a maxPlayers of 0 or less is advertised as 1;
        // the player count is always reported as 0.
        BedrockPong pong = new BedrockPong()
                .edition("MCPE")
                .motd(motd == null ? "SelmeTix" : motd)
                .subMotd("Multi-proto " + BedrockCodecs.minProtocol() + "-" + BedrockCodecs.advertise().getProtocolVersion())
                .playerCount(0)
                .maximumPlayerCount(Math.max(1, maxPlayers))
                .gameType("Survival")
                .protocolVersion(advertise.getProtocolVersion())
                .version(advertise.getMinecraftVersion())
                .serverId(serverId)
                .ipv4Port(port)
                .ipv6Port(port);

        group = new NioEventLoopGroup();
        ServerBootstrap boot = new ServerBootstrap()
                .group(group)
                .channelFactory(RakChannelFactory.server(NioDatagramChannel.class))
                .option(RakChannelOption.RAK_ADVERTISEMENT, pong.toByteBuf())
                .option(RakChannelOption.RAK_GUID, serverId)
                .childHandler(new BedrockServerInitializer() {
                    @Override
                    protected void initSession(BedrockServerSession session) {
                        // Every new session starts on the advertised codec, and the log line marks
                        // it as still waiting for protocol negotiation against the table.
                        session.setCodec(advertise);
                        session.setPacketHandler(new BedrockSessionHandler(plugin, bridge, session));
                        plugin.getLogger().info("[Bedrock] 新连接: " + session.getSocketAddress() + " (待协商，表内 " + BedrockCodecs.count() + " 协议)");
                    }
                });

        // A null or blank address binds the IPv4 wildcard, i.e. all interfaces.
        InetSocketAddress bind = new InetSocketAddress(address == null || address.isBlank() ? "0.0.0.0" : address, port);
        // syncUninterruptibly blocks until the bind finishes and throws its failure out of start;
        // group is already assigned then, so a later stop still shuts it down.
        channel = boot.bind(bind).syncUninterruptibly().channel();
        plugin.getLogger().info("[Bedrock] 已监听 UDP " + bind
                + " | " + BedrockCodecs.supportedRangeText()
                + " | MOTD=" + BedrockCodecs.humanLabel(advertise));
    }

    public synchronized void stop() {
        if (channel != null) {
            // Close failures are swallowed so that the group shutdown and the field resets below
            // still run.
            try { channel.close().syncUninterruptibly(); } catch (Throwable ignored) {}
            channel = null;
        }
        if (group != null) {
            try { group.shutdownGracefully().syncUninterruptibly(); } catch (Throwable ignored) {}
            group = null;
        }
    }

    /**
     * False after stop, and also while the field is set but the channel has gone inactive.
     */
    public boolean isRunning() { return channel != null && channel.isActive(); }
}
