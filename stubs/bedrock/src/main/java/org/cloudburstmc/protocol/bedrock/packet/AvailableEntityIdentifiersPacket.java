// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.nbt.NbtMap;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public class AvailableEntityIdentifiersPacket implements BedrockPacket {
    private NbtMap identifiers;

    public void setIdentifiers(NbtMap identifiers) { this.identifiers = identifiers; }
}
