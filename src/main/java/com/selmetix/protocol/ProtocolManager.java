/*
 * Keeps a priority-ordered list of packet listeners and hands them the packets that a
 * ChannelInjector intercepts in each player's Netty pipeline. start creates the injector, and
 * injectPlayer and uninjectPlayer delegate to it, so those calls do nothing before start or after
 * shutdown. Every add or remove re-sorts the list and recomputes two volatile flags. PacketHandler
 * reads these flags for each packet to skip building events in a direction that no listener wants.
 * Dispatch runs on Netty threads while registration can happen on other threads, which is why the
 * list is copy-on-write.
 */
package com.selmetix.protocol;

import com.selmetix.protocol.inject.ChannelInjector;
import com.selmetix.protocol.inject.NmsAccess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * 内置协议层管理器：维护监听器列表。
 * 不依赖 ProtocolLib；通过 {@link com.selmetix.protocol.inject.ChannelInjector} 经 Netty Pipeline 拦截收发包，
 * 使用独立的 {@code selmetix_protocol} handler，避免与 {@code packet_handler} 冲突。
 */
public final class ProtocolManager {

    private final Plugin plugin;
    /**
     * Each dispatch loop iterates a snapshot, so listeners added or removed mid-dispatch take
     * effect from the next packet. Order is ascending getPriority().rank(), kept by the sort in
     * addPacketListener.
     */
    private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();

    private ChannelInjector injector;
    /**
     * True when at least one listener has a non-empty receiving (or sending) type set.
     * refreshFlags recomputes these after every mutation, and volatile lets Netty threads see the
     * new values without locking.
     */
    private volatile boolean receivingAny;
    private volatile boolean sendingAny;

    public ProtocolManager(Plugin plugin) {
        this.plugin = plugin;
    }

    /** 创建并启动 Channel 注入器 */
    void start() {
        injector = new ChannelInjector(this);
        injector.start();
        plugin.getLogger().info("[GProtocol] 内置协议层已启用（Netty inject，多版本反射）");
    }

    /** 清空监听器并移除注入 */
    void shutdown() {
        listeners.clear();
        receivingAny = false;
        sendingAny = false;
        // The null check lets shutdown run without a prior start, or twice.
        if (injector != null) {
            injector.shutdown();
            injector = null;
        }
        plugin.getLogger().info("[GProtocol] 内置协议层已关闭");
    }

    public Plugin getPlugin() {
        return plugin;
    }

    /**
     * 注册监听器，并按优先级排序。
     */
    public void addPacketListener(PacketListener listener) {
        if (listener == null) return;
        listeners.add(listener);
        // The whole list is re-sorted on each add. The sort is stable, so listeners with equal
        // rank keep their registration order.
        listeners.sort(Comparator.comparingInt(l -> l.getPriority().rank()));
        refreshFlags();
    }

    public void removePacketListener(PacketListener listener) {
        listeners.remove(listener);
        refreshFlags();
    }

    /**
     * 移除某插件的全部监听器。
     */
    public void removePacketListeners(Plugin owner) {
        // Compares by identity, so only listeners whose getPlugin returns that exact Plugin
        // instance are removed.
        listeners.removeIf(l -> l.getPlugin() == owner);
        refreshFlags();
    }

    public List<PacketListener> getPacketListeners() {
        // An unmodifiable copy, so callers cannot reorder the list or add entries that skip
        // refreshFlags.
        return List.copyOf(listeners);
    }

    /**
     * 主动向玩家发服务端包。
     */
    public void sendServerPacket(Player player, PacketContainer packet) {
        // Null player, null packet or a container without a handle are ignored. Reflective send
        // failures are logged with only the message and are not rethrown.
        if (player == null || packet == null || packet.getHandle() == null) return;
        try {
            NmsAccess.sendPacket(player, packet.getHandle());
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "[GProtocol] sendServerPacket 失败: " + ex.getMessage());
        }
    }

    /**
     * 直接发送 NMS 包对象（与 PacketContainer 二选一）。
     */
    public void sendServerPacket(Player player, Object nmsPacket) {
        if (player == null || nmsPacket == null) return;
        try {
            NmsAccess.sendPacket(player, nmsPacket);
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "[GProtocol] sendServerPacket 失败: " + ex.getMessage());
        }
    }

    /**
     * 不支持：始终抛出 UnsupportedOperationException。
     */
    public PacketContainer createPacket(PacketType type) {
        throw new UnsupportedOperationException(
                "请使用 NMS/Paper API 构造包后 new PacketContainer(type, handle)；"
                        + "完整构造器按版本差异过大，故意不仿 ProtocolLib 全量工厂。");
    }

    /**
     * 为玩家注入 Channel handler。
     */
    public void injectPlayer(Player player) {
        // injector is null before start and after shutdown, so the call is then a no-op.
        if (injector != null) injector.inject(player);
    }

    public void uninjectPlayer(Player player) {
        if (injector != null) injector.uninject(player);
    }

    /** 供 PacketHandler 快速判断是否需要解析 */
    public boolean hasReceivingListeners() {
        return receivingAny;
    }

    public boolean hasSendingListeners() {
        return sendingAny;
    }

    /**
     * 派发入站事件；是否取消由事件自身的 isCancelled 反映。
     */
    public void dispatchReceiving(PacketEvent event) {
        // Visits listeners in rank order, and only those whose receiving set matches the type.
        // Each call is guarded, so one throwing listener neither stops later ones nor propagates
        // into the pipeline. Cancelling does not end the loop: every matching listener runs, and
        // the event's cancel state after the last one is what the caller acts on.
        for (PacketListener l : listeners) {
            if (!want(l.getReceivingTypes(), event.getPacketType())) continue;
            try {
                l.onPacketReceiving(event);
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "[GProtocol] listener error", t);
            }
            if (event.isCancelled() && l.getPriority() != ListenerPriority.MONITOR) {
                // 取消后仍继续派发给后续监听器
            }
        }
    }

    /**
     * Mirrors dispatchReceiving, using the sending type sets and onPacketSending. Cancellation
     * likewise does not stop later listeners.
     */
    public void dispatchSending(PacketEvent event) {
        for (PacketListener l : listeners) {
            if (!want(l.getSendingTypes(), event.getPacketType())) continue;
            try {
                l.onPacketSending(event);
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "[GProtocol] listener error", t);
            }
        }
    }

    /**
     * A null or empty set matches nothing. Besides an exact match, a type also matches when the
     * actual id ends with "/" followed by its name.
     */
    private static boolean want(Set<PacketType> types, PacketType actual) {
        if (types == null || types.isEmpty()) return false;
        if (types.contains(actual)) return true;
        // The suffix scan runs only when the exact lookup misses, and it concatenates one string
        // per subscribed type. Example: with id "x/ABC", a set holding a type whose name() is
        // "ABC" matches.
        String id = actual.getId();
        for (PacketType t : types) {
            if (id.endsWith("/" + t.name())) return true;
        }
        return false;
    }

    /**
     * Recomputed from scratch, so removing the last listener for a direction clears that flag, and
     * PacketHandler stops building events for it.
     */
    private void refreshFlags() {
        boolean recv = false;
        boolean send = false;
        for (PacketListener l : listeners) {
            if (!l.getReceivingTypes().isEmpty()) recv = true;
            if (!l.getSendingTypes().isEmpty()) send = true;
        }
        this.receivingAny = recv;
        this.sendingAny = send;
    }

    /**
     * 当前已注册的监听器数量（调试用）。
     */
    public int listenerCount() {
        return listeners.size();
    }

    /**
     * 调试：列出所有已注册监听器的简单标识。
     */
    public List<String> debugListenerNames() {
        // Each entry is the listener's class name, "@", and the priority's string form, e.g.
        // "com.example.Foo@MONITOR".
        List<String> out = new ArrayList<>();
        for (PacketListener l : listeners) {
            out.add(l.getClass().getName() + "@" + l.getPriority());
        }
        return out;
    }
}
