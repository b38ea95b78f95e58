package com.selmetix.bedrock;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** 基岩玩家 ↔ Java 侧 UUID / 名字映射。 */
public final class BedrockIds {

    private BedrockIds() {}

    /** XUID 直接映射到最低 64 位，高 64 位置 0。 */
    public static UUID uuidFromXuid(long xuid) {
        // Name-based UUIDs always have version bits in the high half, so these never collide with
        // uuidFromName results.
        return new UUID(0L, xuid);
    }

    /** 以名字生成稳定的离线 UUID。 */
    public static UUID uuidFromName(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 为基岩玩家生成 Java 侧名字：去掉字母数字下划线以外的字符并截至 12 位，
     * 加上前缀后截至 MC 的 16 位上限。
     */
    public static String sanitizeName(String raw, String prefix) {
        // "Bob 123!" becomes "Bob123" and, with a null prefix, ".Bob123"; the 16 cap bites only
        // when the prefix exceeds 4 characters.
        String n = raw == null ? "BedrockPlayer" : raw.replaceAll("[^A-Za-z0-9_]", "");
        if (n.length() > 12) n = n.substring(0, 12);
        if (n.isBlank()) n = "Player";
        String p = prefix == null ? "." : prefix;
        String full = p + n;
        if (full.length() > 16) full = full.substring(0, 16);
        return full;
    }
}
