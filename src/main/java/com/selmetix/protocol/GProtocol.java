package com.selmetix.protocol;

import org.bukkit.plugin.Plugin;

/**
 * 协议层入口：生命周期持有者。
 *
 * <p>静态字段 {@link #manager} 用 volatile，enable/disable 之间互相看到最新状态。
 */
public final class GProtocol {

    private static volatile ProtocolManager manager;

    private GProtocol() {}

    public static synchronized void enable(Plugin plugin) {
        if (manager != null) return;
        ProtocolManager m = new ProtocolManager(plugin);
        m.start();
        // Kept only once start succeeded, so a failed start leaves the layer disabled.
        manager = m;
    }

    /** 关闭 manager 并清空引用；未启用时不做任何事。 */
    public static synchronized void disable() {
        if (manager == null) return;
        try {
            manager.shutdown();
        } finally {
            // Cleared even when shutdown throws, so a later enable can start a fresh manager.
            manager = null;
        }
    }

    public static ProtocolManager getProtocolManager() {
        // Read the volatile once so the null check and the return see the same value.
        ProtocolManager m = manager;
        if (m == null) throw new IllegalStateException("GProtocol 未启用");
        return m;
    }

    public static boolean isEnabled() {
        return manager != null;
    }
}
