// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.data.definitions;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public interface ItemDefinition {
    ItemDefinition AIR = new SimpleItemDefinition("minecraft:air", 0, false);

    String getIdentifier();
}
