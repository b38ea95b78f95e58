// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.AttributeData;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public class UpdateAttributesPacket implements BedrockPacket {
    private long runtimeEntityId;
    private List<AttributeData> attributes;

    public void setRuntimeEntityId(long runtimeEntityId) { this.runtimeEntityId = runtimeEntityId; }

    public void setAttributes(List<AttributeData> attributes) { this.attributes = attributes; }
}
