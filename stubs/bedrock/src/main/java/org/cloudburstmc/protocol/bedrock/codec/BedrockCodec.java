// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.codec;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name: a protocol number and its game version (no packet serializers). */
public final class BedrockCodec {
    private final int protocolVersion;
    private final String minecraftVersion;

    public BedrockCodec(int protocolVersion, String minecraftVersion) {
        this.protocolVersion = protocolVersion;
        this.minecraftVersion = minecraftVersion;
    }

    public int getProtocolVersion() { return protocolVersion; }

    public String getMinecraftVersion() { return minecraftVersion; }

    @Override public String toString() { return "BedrockCodec(" + protocolVersion + ", " + minecraftVersion + ")"; }
}
