// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public class ResourcePacksInfoPacket implements BedrockPacket {
}
