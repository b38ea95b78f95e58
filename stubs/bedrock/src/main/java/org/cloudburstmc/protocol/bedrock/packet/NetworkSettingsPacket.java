// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.PacketCompressionAlgorithm;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public class NetworkSettingsPacket implements BedrockPacket {
    private int compressionThreshold;
    private PacketCompressionAlgorithm compressionAlgorithm;

    public void setCompressionThreshold(int compressionThreshold) { this.compressionThreshold = compressionThreshold; }

    public void setCompressionAlgorithm(PacketCompressionAlgorithm compressionAlgorithm) { this.compressionAlgorithm = compressionAlgorithm; }
}
