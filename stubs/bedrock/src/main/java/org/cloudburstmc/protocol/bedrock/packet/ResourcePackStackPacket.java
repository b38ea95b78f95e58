// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public class ResourcePackStackPacket implements BedrockPacket {
    private boolean forcedToAccept;
    private String gameVersion;

    public void setForcedToAccept(boolean forcedToAccept) { this.forcedToAccept = forcedToAccept; }

    public void setGameVersion(String gameVersion) { this.gameVersion = gameVersion; }
}
