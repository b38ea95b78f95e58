package org.cloudburstmc.protocol.common;

/** Stand-in for the Cloudburst protocol type of the same name. */
public enum PacketSignal {
    HANDLED, UNHANDLED
}
