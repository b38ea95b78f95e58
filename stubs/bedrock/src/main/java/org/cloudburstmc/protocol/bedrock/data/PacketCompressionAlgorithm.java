package org.cloudburstmc.protocol.bedrock.data;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public enum PacketCompressionAlgorithm {
    ZLIB, SNAPPY, NONE
}
