// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.common.PacketSignal;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public class RequestChunkRadiusPacket implements BedrockPacket {
    private int radius;

    public int getRadius() { return radius; }

    public void setRadius(int radius) { this.radius = radius; }

    @Override
    public PacketSignal handle(BedrockPacketHandler handler) { return handler.handle(this); }
}
