/*
 * Holds one permission group: a lower-cased id, a weight, a chat prefix and an ordered,
 * duplicate-free set of node strings that PermissionGroupService applies in order.
 */
package com.selmetix.perms;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** 一个权限组：节点集合 + 聊天前缀 + 权重 */
public final class PermGroup {
    public String id;
    public int weight;
    public String prefix = "";
    public final Set<String> permissions = new LinkedHashSet<>();

    /**
     * Lower-cases with Locale.ROOT so "VIP" and "vip" become the same id; a null id becomes
     * "default".
     */
    public PermGroup(String id) { this.id = id == null ? "default" : id.toLowerCase(Locale.ROOT); }

    public List<String> permissionList() { return new ArrayList<>(permissions); }

    /** 逐行读入节点；空或#行忽略 */
    public void setPermissionsFromLines(Iterable<String> lines) {
        // Clearing first means a null argument leaves the group with no nodes.
        permissions.clear();
        if (lines == null) return;
        for (String raw : lines) {
            if (raw == null) continue;
            String s = raw.trim();
            if (s.isEmpty() || s.startsWith("#")) continue;
            permissions.add(s);
        }
    }
}
