// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.common;

/** Stand-in for the Cloudburst protocol type of the same name. */
public enum PacketSignal {
    HANDLED, UNHANDLED
}
