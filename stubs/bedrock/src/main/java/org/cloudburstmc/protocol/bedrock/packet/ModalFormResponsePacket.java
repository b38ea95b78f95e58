// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.common.PacketSignal;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public class ModalFormResponsePacket implements BedrockPacket {
    private String formData;

    public String getFormData() { return formData; }

    public void setFormData(String formData) { this.formData = formData; }

    @Override
    public PacketSignal handle(BedrockPacketHandler handler) { return handler.handle(this); }
}
