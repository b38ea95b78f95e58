// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.common.PacketSignal;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public class ResourcePackClientResponsePacket implements BedrockPacket {
    private Status status;

    public Status getStatus() { return status; }

    public void setStatus(Status status) { this.status = status; }

    @Override
    public PacketSignal handle(BedrockPacketHandler handler) { return handler.handle(this); }

    /**
     * The library enum also begins with NONE.
     */
    public enum Status { REFUSED, SEND_PACKS, HAVE_ALL_PACKS, COMPLETED }
}
