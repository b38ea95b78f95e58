// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.common.PacketSignal;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name (rotation x = pitch, y = yaw). */
public class MovePlayerPacket implements BedrockPacket {
    private Vector3f position;
    private Vector3f rotation;

    public Vector3f getPosition() { return position; }

    public void setPosition(Vector3f position) { this.position = position; }

    public Vector3f getRotation() { return rotation; }

    public void setRotation(Vector3f rotation) { this.rotation = rotation; }

    @Override
    public PacketSignal handle(BedrockPacketHandler handler) { return handler.handle(this); }
}
