package org.cloudburstmc.protocol.bedrock.data;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
