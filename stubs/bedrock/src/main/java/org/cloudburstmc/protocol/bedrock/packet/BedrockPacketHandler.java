// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.common.PacketSignal;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name: one method per client packet the plug-in handles. */
public interface BedrockPacketHandler {
    default void onDisconnect(CharSequence reason) {}

    default PacketSignal handle(RequestNetworkSettingsPacket packet) { return PacketSignal.UNHANDLED; }

    default PacketSignal handle(LoginPacket packet) { return PacketSignal.UNHANDLED; }

    default PacketSignal handle(ResourcePackClientResponsePacket packet) { return PacketSignal.UNHANDLED; }

    default PacketSignal handle(RequestChunkRadiusPacket packet) { return PacketSignal.UNHANDLED; }

    default PacketSignal handle(InventoryTransactionPacket packet) { return PacketSignal.UNHANDLED; }

    default PacketSignal handle(SetLocalPlayerAsInitializedPacket packet) { return PacketSignal.UNHANDLED; }

    default PacketSignal handle(MovePlayerPacket packet) { return PacketSignal.UNHANDLED; }

    default PacketSignal handle(PlayerAuthInputPacket packet) { return PacketSignal.UNHANDLED; }

    default PacketSignal handle(TextPacket packet) { return PacketSignal.UNHANDLED; }

    default PacketSignal handle(ModalFormResponsePacket packet) { return PacketSignal.UNHANDLED; }
}
