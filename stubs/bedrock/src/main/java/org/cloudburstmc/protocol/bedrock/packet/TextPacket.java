// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.common.PacketSignal;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public class TextPacket implements BedrockPacket {
    private Type type;
    private boolean needsTranslation;
    private String sourceName;
    private String message;
    private String xuid;

    public Type getType() { return type; }

    public void setType(Type type) { this.type = type; }

    public void setNeedsTranslation(boolean needsTranslation) { this.needsTranslation = needsTranslation; }

    public void setSourceName(String sourceName) { this.sourceName = sourceName; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public void setXuid(String xuid) { this.xuid = xuid; }

    @Override
    public PacketSignal handle(BedrockPacketHandler handler) { return handler.handle(this); }

    /**
     * The library enum has more types, such as RAW and TIP.
     */
    public enum Type { CHAT, SYSTEM }
}
