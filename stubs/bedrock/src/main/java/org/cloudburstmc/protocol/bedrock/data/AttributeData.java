// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.data;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public record AttributeData(String name, float minimum, float maximum, float value) {
}
