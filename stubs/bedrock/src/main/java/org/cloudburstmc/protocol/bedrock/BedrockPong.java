// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name: the server-list advertisement text. */
public class BedrockPong {
    private String edition, motd, subMotd, gameType, version;
    private int playerCount, maximumPlayerCount, protocolVersion, ipv4Port, ipv6Port;
    private long serverId;

    public BedrockPong edition(String edition) { this.edition = edition; return this; }

    public BedrockPong motd(String motd) { this.motd = motd; return this; }

    public BedrockPong subMotd(String subMotd) { this.subMotd = subMotd; return this; }

    public BedrockPong playerCount(int playerCount) { this.playerCount = playerCount; return this; }

    public BedrockPong maximumPlayerCount(int maximumPlayerCount) { this.maximumPlayerCount = maximumPlayerCount; return this; }

    public BedrockPong gameType(String gameType) { this.gameType = gameType; return this; }

    public BedrockPong protocolVersion(int protocolVersion) { this.protocolVersion = protocolVersion; return this; }

    public BedrockPong version(String version) { this.version = version; return this; }

    public BedrockPong serverId(long serverId) { this.serverId = serverId; return this; }

    public BedrockPong ipv4Port(int ipv4Port) { this.ipv4Port = ipv4Port; return this; }

    public BedrockPong ipv6Port(int ipv6Port) { this.ipv6Port = ipv6Port; return this; }

    /** "MCPE;motd;protocol;version;players;max;serverId;subMotd;gameType;1;port4;port6;" as UTF-8. */
    public ByteBuf toByteBuf() {
        String s = String.join(";", edition, motd, String.valueOf(protocolVersion), version, String.valueOf(playerCount),
                String.valueOf(maximumPlayerCount), String.valueOf(serverId), subMotd, gameType, "1",
                String.valueOf(ipv4Port), String.valueOf(ipv6Port)) + ";";
        return Unpooled.wrappedBuffer(s.getBytes(StandardCharsets.UTF_8));
    }
}
