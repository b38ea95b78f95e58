package org.cloudburstmc.protocol.bedrock.packet;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public class CreativeContentPacket implements BedrockPacket {
}
