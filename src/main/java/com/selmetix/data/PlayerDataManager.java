package com.selmetix.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 每位玩家一份反作弊状态；get 从不返回 null（首次访问时创建）。
 */
public final class PlayerDataManager {

    private final Map<UUID, PlayerData> data = new ConcurrentHashMap<>();

    public PlayerData get(UUID uuid) {
        return data.computeIfAbsent(uuid, PlayerData::new);
    }

    /** 退出时丢弃状态，重进后从新的 PlayerData 开始 */
    public void remove(UUID uuid) {
        data.remove(uuid);
    }

    /** 每秒由主线程调用：所有检测 VL 衰减 amount（不低于 0） */
    public void decayAll(int amount) {
        for (PlayerData d : data.values()) d.decay(amount);
    }

    public void clear() {
        data.clear();
    }
}
