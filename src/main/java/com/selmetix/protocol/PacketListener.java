/*
 * Declares what a packet listener supplies: its plugin, its priority, the packet types it wants in
 * each direction, and one handler per direction.
 */
package com.selmetix.protocol;

import java.util.Set;

import org.bukkit.plugin.Plugin;

public interface PacketListener {
    Plugin getPlugin();
    ListenerPriority getPriority();

    /** S→C 包类型。 */
    Set<PacketType> getSendingTypes();

    /** C→S 包类型。 */
    Set<PacketType> getReceivingTypes();

    void onPacketSending(PacketEvent event);
    void onPacketReceiving(PacketEvent event);
}
