// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public class PlayStatusPacket implements BedrockPacket {
    private Status status;

    public Status getStatus() { return status; }

    public void setStatus(Status status) { this.status = status; }

    /**
     * The library enum has further failure statuses.
     */
    public enum Status { LOGIN_SUCCESS, LOGIN_FAILED_CLIENT_OLD, LOGIN_FAILED_SERVER_OLD, PLAYER_SPAWN }
}
