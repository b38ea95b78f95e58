// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.codec.v766;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodec;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name: the one codec this stand-in serves. */
public class Bedrock_v766 {
    public static final BedrockCodec CODEC = new BedrockCodec(766, "1.21.50");
}
