// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.common.PacketSignal;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public class RequestNetworkSettingsPacket implements BedrockPacket {
    private int protocolVersion;

    public int getProtocolVersion() { return protocolVersion; }

    public void setProtocolVersion(int protocolVersion) { this.protocolVersion = protocolVersion; }

    @Override
    public PacketSignal handle(BedrockPacketHandler handler) { return handler.handle(this); }
}
