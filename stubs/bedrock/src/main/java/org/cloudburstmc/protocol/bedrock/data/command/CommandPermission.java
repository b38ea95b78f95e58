package org.cloudburstmc.protocol.bedrock.data.command;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public enum CommandPermission {
    ANY, GAME_DIRECTORS, ADMIN, HOST, OWNER, INTERNAL
}
