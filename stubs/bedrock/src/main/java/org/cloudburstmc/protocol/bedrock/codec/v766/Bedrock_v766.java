package org.cloudburstmc.protocol.bedrock.codec.v766;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodec;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name: the one codec this stand-in serves. */
public class Bedrock_v766 {
    public static final BedrockCodec CODEC = new BedrockCodec(766, "1.21.50");
}
