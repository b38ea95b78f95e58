// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.nbt.NbtMap;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public class BiomeDefinitionListPacket implements BedrockPacket {
    private NbtMap definitions;

    public void setDefinitions(NbtMap definitions) { this.definitions = definitions; }
}
