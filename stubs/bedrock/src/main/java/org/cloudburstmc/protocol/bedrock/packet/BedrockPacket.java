// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.common.PacketSignal;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name: client packets hand themselves to the matching handler method. */
public interface BedrockPacket {
    /**
     * Unlike the library, non-overriding packets skip handlers.
     */
    default PacketSignal handle(BedrockPacketHandler handler) { return PacketSignal.UNHANDLED; }
}
