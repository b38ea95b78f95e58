// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public class ModalFormRequestPacket implements BedrockPacket {
    private int formId;
    private String formData;

    public void setFormId(int formId) { this.formId = formId; }

    public String getFormData() { return formData; }

    public void setFormData(String formData) { this.formData = formData; }
}
