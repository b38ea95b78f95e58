// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.data.definitions;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public record SimpleItemDefinition(String identifier, int runtimeId, boolean componentBased) implements ItemDefinition {
    @Override public String getIdentifier() { return identifier; }
}
