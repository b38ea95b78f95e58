package org.cloudburstmc.protocol.bedrock.data.definitions;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public interface ItemDefinition {
    ItemDefinition AIR = new SimpleItemDefinition("minecraft:air", 0, false);

    String getIdentifier();

    int getRuntimeId();
}
