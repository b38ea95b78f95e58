package com.selmetix.protocol;

/**
 * 包监听器优先级：按 rank 升序派发，MONITOR 最后。
 */
public enum ListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR;

    public int rank() {
        return ordinal();
    }
}
