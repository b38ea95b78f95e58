package com.selmetix.protocol;

/**
 * PacketAdapter files SERVER types as sending and everything else as receiving.
 */
public enum PacketDirection {
    /** Client → Server（即 NMS ServerboundPacket）。 */
    CLIENT,
    /** Server → Client（即 NMS ClientboundPacket）。 */
    SERVER
}
