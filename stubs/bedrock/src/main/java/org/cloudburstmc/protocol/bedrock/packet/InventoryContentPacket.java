// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public class InventoryContentPacket implements BedrockPacket {
    private int containerId;
    private List<ItemData> contents;

    public int getContainerId() { return containerId; }

    public void setContainerId(int containerId) { this.containerId = containerId; }

    public List<ItemData> getContents() { return contents; }

    public void setContents(List<ItemData> contents) { this.contents = contents; }
}
