// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3i;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public class NetworkChunkPublisherUpdatePacket implements BedrockPacket {
    private Vector3i position;
    private int radius;

    public Vector3i getPosition() { return position; }

    public void setPosition(Vector3i position) { this.position = position; }

    public int getRadius() { return radius; }

    public void setRadius(int radius) { this.radius = radius; }
}
