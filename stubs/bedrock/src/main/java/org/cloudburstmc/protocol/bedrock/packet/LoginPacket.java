// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.common.PacketSignal;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name (the auth payload is kept as any object; the plug-in only reads it as text). */
public class LoginPacket implements BedrockPacket {
    private int protocolVersion;
    private String clientJwt;
    private Object authPayload;

    public int getProtocolVersion() { return protocolVersion; }

    public void setProtocolVersion(int protocolVersion) { this.protocolVersion = protocolVersion; }

    public String getClientJwt() { return clientJwt; }

    public void setClientJwt(String clientJwt) { this.clientJwt = clientJwt; }

    public Object getAuthPayload() { return authPayload; }

    public void setAuthPayload(Object authPayload) { this.authPayload = authPayload; }

    @Override
    public PacketSignal handle(BedrockPacketHandler handler) { return handler.handle(this); }
}
