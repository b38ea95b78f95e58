/*
 * Carries one intercepted packet with its player, direction and async flag. Only the cancelled
 * flag can change after construction, and it starts false.
 */
package com.selmetix.protocol;

import org.bukkit.entity.Player;

/** 包事件；可通过 cancelled 标记取消。 */
public final class PacketEvent {
    private final Player player;
    private final PacketDirection direction;
    private final PacketContainer packet;
    private final boolean async;
    private boolean cancelled;

    public PacketEvent(Player player, PacketDirection direction, PacketContainer packet, boolean async) {
        this.player = player;
        this.direction = direction;
        this.packet = packet;
        this.async = async;
    }

    public Player getPlayer() { return player; }
    public PacketDirection getDirection() { return direction; }
    public PacketContainer getPacket() { return packet; }
    /**
     * Reads the type from the container, so it always equals getPacket().getType().
     */
    public PacketType getPacketType() { return packet.getType(); }
    public boolean isAsync() { return async; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean v) { this.cancelled = v; }

    /**
     * With a null direction, isClient and isServer both return false.
     */
    public boolean isClient() { return direction == PacketDirection.CLIENT; }
    public boolean isServer() { return direction == PacketDirection.SERVER; }
}
