/*
 * Decides which group each player belongs to and turns that group's nodes into one attachment per
 * online player. reloadGroupsFromConfig rebuilds group definitions from the plugin config or four
 * built-in groups, while loadPlayers and savePlayers read and write all assignments through the
 * cloud store. Every method shares three maps: definitions in load order, stored assignments for
 * online and offline players, and the attachment each online player carries. Any change of group
 * ends in apply, which removes the old attachment before adding a new one; the cmd* methods do
 * nothing while the module is inactive.
 */
package com.selmetix.perms;

import com.selmetix.SelmeTix;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;

/**
 * 权限组系统。
 *
 * 我们把组当作一个节点集合：给每个在线玩家登记一个 PermissionAttachment 把“组=节点集合”模拟成
 * 个人权限；查询 hasPermission 一切走原生机制。
 *
 * 数据：
 *  - modules.permissiongroups.groups.<id>.permissions, prefix, weight, permissions-text
 *  - 云数据 permplayers -> players.<uuid> = groupId
 */
public final class PermissionGroupService {
    private final SelmeTix plugin;
    /**
     * Keeps insertion order, so defaultGroupId's fallback and the tie order in cmdList follow the
     * order in which groups were loaded.
     */
    private final Map<String, PermGroup> groups = new LinkedHashMap<>();
    /**
     * Stored assignment per player id, online or not; values are lower-cased but may name a group
     * that no longer exists, which groupOf resolves when it reads them.
     */
    private final Map<UUID, String> playerGroups = new ConcurrentHashMap<>();
    /**
     * Holds only the attachment this service added to each online player; apply and
     * clearAttachment are the only writers.
     */
    private final Map<UUID, PermissionAttachment> attachments = new ConcurrentHashMap<>();

    public PermissionGroupService(SelmeTix plugin) {
        this.plugin = plugin;
        // Assignments load first, so players already online get their own group applied.
        loadPlayers();
        reloadGroupsFromConfig();
    }

    public boolean enabled() { return plugin.moduleActive("permissiongroups"); }
    /**
     * Lower-cases the configured id and, if no such group exists, falls back to the first loaded
     * group. Example: config groups vip and admin with default-group "mod" gives "vip", because
     * reload adds "default" after them. An empty map returns the configured id unchanged.
     */
    public String defaultGroupId() {
        String id = plugin.getConfig().getString("modules.permissiongroups.default-group", "default");
        if (id == null || id.isBlank()) id = "default";
        id = id.toLowerCase(Locale.ROOT);
        if (!groups.containsKey(id) && !groups.isEmpty()) id = groups.keySet().iterator().next();
        return id;
    }
    public boolean chatPrefix() { return plugin.getConfig().getBoolean("modules.permissiongroups.chat-prefix", true); }

    public Map<String, PermGroup> groups() { return groups; }
    public PermGroup group(String id) {
        if (id == null) return null;
        return groups.get(id.toLowerCase(Locale.ROOT));
    }

    public void reloadGroupsFromConfig() {
        groups.clear();
        FileConfiguration cfg = plugin.getConfig();
        ConfigurationSection root = cfg.getConfigurationSection("modules.permissiongroups.groups");
        // The built-in set is used only when the section is missing or has no keys; otherwise
        // config groups replace it entirely, except that "default" is added if it is absent.
        if (root == null || root.getKeys(false).isEmpty()) {
            loadBuiltinDefaults();
        } else {
            for (String key : root.getKeys(false)) {
                ConfigurationSection s = root.getConfigurationSection(key);
                if (s == null) continue;
                PermGroup g = new PermGroup(key);
                g.weight = s.getInt("weight", 0);
                g.prefix = s.getString("prefix", "");
                // A non-empty "permissions" list wins. "permissions-text" is read only when that
                // list is empty and is split on LF or CRLF, so blank and "#" lines are dropped the
                // same way.
                List<String> perms = s.getStringList("permissions");
                if (perms == null || perms.isEmpty()) {
                    String blob = s.getString("permissions-text", "");
                    if (blob != null && !blob.isBlank()) g.setPermissionsFromLines(List.of(blob.split("\\r?\\n")));
                } else {
                    g.setPermissionsFromLines(perms);
                }
                // PermGroup lower-cases ids, so keys "Vip" and "vip" collapse into one entry and
                // the later key wins.
                groups.put(g.id, g);
            }
            // 默认组兜底
            if (!groups.containsKey("default")) {
                PermGroup d = builtinDefault();
                groups.put(d.id, d);
            }
        }
        // 刷新在线玩家
        if (enabled()) for (Player p : Bukkit.getOnlinePlayers()) apply(p);
    }

    private void loadBuiltinDefaults() {
        groups.put("default", builtinDefault());
        groups.put("vip", builtinVip());
        groups.put("helper", builtinHelper());
        groups.put("admin", builtinAdmin());
    }

    public static PermGroup builtinDefault() {
        PermGroup g = new PermGroup("default");
        // Within this class, weight only orders cmdList and is shown by cmdInfo; it plays no part
        // in choosing a player's group.
        g.weight = 0;
        g.prefix = "&7[玩家]&f ";
        g.setPermissionsFromLines(List.of(
                "selmetix.use","selmetix.tpa","selmetix.home","selmetix.spawn","selmetix.back","selmetix.rtp",
                "selmetix.balance","selmetix.pay","selmetix.market","selmetix.msg","selmetix.kit","selmetix.signin",
                "selmetix.sell","selmetix.claim","selmetix.plot","selmetix.warp","selmetix.rpg","selmetix.quest",
                "selmetix.shop","selmetix.trade","selmetix.mail","selmetix.sit","selmetix.playtime","selmetix.mg",
                "selmetix.dungeon"));
        return g;
    }
    public static PermGroup builtinVip() {
        PermGroup g = new PermGroup("vip");
        g.weight = 10; g.prefix = "&a[VIP]&f ";
        g.setPermissionsFromLines(List.of(
                "selmetix.use","selmetix.tpa","selmetix.home","selmetix.home.unlimited","selmetix.spawn","selmetix.back",
                "selmetix.rtp","selmetix.balance","selmetix.pay","selmetix.market","selmetix.msg","selmetix.kit",
                "selmetix.signin","selmetix.sell","selmetix.claim","selmetix.plot","selmetix.warp","selmetix.rpg",
                "selmetix.quest","selmetix.shop","selmetix.trade","selmetix.mail","selmetix.sit","selmetix.playtime",
                "selmetix.mg","selmetix.dungeon","selmetix.fly","selmetix.hat","selmetix.workbench","selmetix.enderchest",
                "selmetix.pwarp","selmetix.backpack","selmetix.crate","selmetix.vote"));
        return g;
    }
    public static PermGroup builtinHelper() {
        PermGroup g = new PermGroup("helper");
        g.weight = 50; g.prefix = "&b[助手]&f ";
        g.setPermissionsFromLines(List.of(
                "selmetix.use","selmetix.tpa","selmetix.home","selmetix.spawn","selmetix.back","selmetix.rtp",
                "selmetix.balance","selmetix.pay","selmetix.market","selmetix.msg","selmetix.kit","selmetix.signin",
                "selmetix.fly","selmetix.vanish","selmetix.mute","selmetix.jail","selmetix.near","selmetix.heal",
                "selmetix.feed","selmetix.invsee","selmetix.tp","selmetix.alerts"));
        return g;
    }
    public static PermGroup builtinAdmin() {
        PermGroup g = new PermGroup("admin");
        g.weight = 100; g.prefix = "&c[管理]&f ";
        g.setPermissionsFromLines(List.of("*","selmetix.admin","selmetix.*","minecraft.command.gamemode","minecraft.command.teleport","bukkit.command.teleport","bukkit.command.gamemode"));
        return g;
    }

    /**
     * Runs before any group is loaded, so ids are stored without checking that they exist. Without
     * a cloud store no assignments load, and keys that are not valid UUIDs are skipped by the
     * catch.
     */
    private void loadPlayers() {
        playerGroups.clear();
        YamlConfiguration y = plugin.getCloudDataStore() != null ? plugin.getCloudDataStore().getYaml("permplayers") : new YamlConfiguration();
        ConfigurationSection root = y.getConfigurationSection("players");
        if (root == null) return;
        for (String key : root.getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                String g = root.getString(key);
                if (g != null && !g.isBlank()) playerGroups.put(id, g.toLowerCase(Locale.ROOT));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Writes the whole map as a fresh YAML each time instead of patching single entries; with no
     * cloud store nothing is persisted.
     */
    public void savePlayers() {
        YamlConfiguration y = new YamlConfiguration();
        for (var e : playerGroups.entrySet()) y.set("players." + e.getKey(), e.getValue());
        if (plugin.getCloudDataStore() != null) plugin.getCloudDataStore().putYaml("permplayers", y);
    }

    public String groupOf(UUID id) {
        String g = playerGroups.get(id);
        // An assignment to a removed group falls back to the default id without rewriting the
        // stored value, so the player returns to that group if it is added back.
        if (g == null || !groups.containsKey(g)) return defaultGroupId();
        return g;
    }
    public PermGroup groupOf(Player p) {
        PermGroup g = group(groupOf(p.getUniqueId()));
        return g != null ? g : builtinDefault();
    }
    public void setGroup(UUID id, String groupId) {
        // A null or unknown id is stored as the current default id instead of being rejected;
        // saving and re-applying happen immediately.
        String gid = groupId == null ? defaultGroupId() : groupId.toLowerCase(Locale.ROOT);
        if (!groups.containsKey(gid)) gid = defaultGroupId();
        playerGroups.put(id, gid);
        savePlayers();
        Player p = Bukkit.getPlayer(id);
        if (p != null) apply(p);
    }

    /** 给在线玩家应用组 */
    public void apply(Player p) {
        // The previous attachment is always removed first, so a player never carries two from this
        // service, and a disabled module leaves none.
        clearAttachment(p.getUniqueId());
        if (!enabled()) return;
        PermGroup g = groupOf(p);
        PermissionAttachment att = p.addAttachment(plugin);
        for (String node : g.permissions) {
            if (node == null || node.isBlank()) continue;
            boolean value = true;
            String n = node.trim();
            // A leading "-" sets the node to false: "-selmetix.fly" denies selmetix.fly. Nodes
            // apply in list order, so a later entry for the same node overrides an earlier one.
            if (n.startsWith("-")) { value = false; n = n.substring(1).trim(); }
            if (n.isEmpty()) continue;
            try { att.setPermission(n, value); } catch (Throwable ignored) {}
        }
        // 组自身的 permission 提供 group 标识
        try { att.setPermission("group." + g.id, true); att.setPermission("selmetix.group." + g.id, true); } catch (Throwable ignored) {}
        attachments.put(p.getUniqueId(), att);
        p.recalculatePermissions();
    }

    public void clearAttachment(UUID id) {
        PermissionAttachment att = attachments.remove(id);
        if (att != null) {
            try { att.remove(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Records the default id only for players with no stored entry. It stays in memory and reaches
     * the store only at the next savePlayers, which any setGroup triggers.
     */
    public void onJoin(Player p) { if (!enabled()) return; playerGroups.putIfAbsent(p.getUniqueId(), defaultGroupId()); apply(p); }
    public void onQuit(UUID id) { clearAttachment(id); }

    public boolean isAdminCmd(Player p) {
        return AdminAccess.isServerAdmin(p) || p.hasPermission("selmetix.admin") || p.hasPermission("selmetix.perms.admin");
    }

    public void cmdSet(Player admin, String targetName, String groupId) {
        if (!enabled()) return;
        if (!isAdminCmd(admin)) { MessageUtil.send(admin, "&c没有权限"); return; }
        PermGroup g = group(groupId);
        if (g == null) { MessageUtil.send(admin, "&c组不存在，可用：&f" + String.join(", ", groups.keySet())); return; }
        // An online exact-name match is preferred; otherwise the name goes through Bukkit's
        // offline lookup, and the typed name is shown if that lookup has no name.
        Player online = Bukkit.getPlayerExact(targetName);
        UUID id; String shown;
        if (online != null) { id = online.getUniqueId(); shown = online.getName(); }
        else { OfflinePlayer off = Bukkit.getOfflinePlayer(targetName); id = off.getUniqueId(); shown = off.getName() != null ? off.getName() : targetName; }
        // g.id is already a known lower-case id, so setGroup stores it as given and re-applies it
        // if the target is online.
        setGroup(id, g.id);
        MessageUtil.send(admin, "&a已将 &e" + shown + " &a设为组 &e" + g.id);
        if (online != null) MessageUtil.send(online, "&a你的权限组已更新为 &e" + g.id);
    }

    public void cmdInfo(Player p, String targetName) {
        if (!enabled()) return;
        Player online = (targetName == null ? p : Bukkit.getPlayerExact(targetName));
        UUID id; String shown;
        if (online != null) { id = online.getUniqueId(); shown = online.getName(); }
        else if (targetName != null) { OfflinePlayer off = Bukkit.getOfflinePlayer(targetName); id = off.getUniqueId(); shown = off.getName() != null ? off.getName() : targetName; }
        else return;
        // Viewing another player needs admin access, but a player may type their own name.
        if (targetName != null && !isAdminCmd(p) && !id.equals(p.getUniqueId())) { MessageUtil.send(p, "&c没有权限查看他人"); return; }
        String gid = groupOf(id); PermGroup g = group(gid);
        MessageUtil.send(p, "&d权限组 &e" + shown + " &7→ &f" + gid + (g != null ? " &8(权重 " + g.weight + ")" : ""));
        if (g != null && (isAdminCmd(p) || id.equals(p.getUniqueId()))) {
            MessageUtil.send(p, "&7前缀 &r" + MessageUtil.color(g.prefix == null ? "" : g.prefix));
            MessageUtil.send(p, "&7节点数 &f" + g.permissions.size());
        }
    }

    public void cmdList(Player p) {
        if (!enabled()) return;
        MessageUtil.send(p, "&d===== 权限组 =====");
        List<PermGroup> sorted = new ArrayList<>(groups.values());
        // Sorts by ascending weight; List.sort is stable, so equal weights keep load order.
        // Example: the built-ins list default 0, vip 10, helper 50, admin 100.
        sorted.sort((a, b) -> Integer.compare(a.weight, b.weight));
        for (PermGroup g : sorted) {
            // Counts every stored assignment equal to this id, including offline players loaded
            // from the store; players who reach a group only by fallback are not counted.
            long members = playerGroups.values().stream().filter(v -> g.id.equals(v)).count();
            MessageUtil.send(p, "&e" + g.id + " &7权重 &f" + g.weight + " &7节点 &f" + g.permissions.size() + " &7在线分配约 &f" + members + " &8" + MessageUtil.color(g.prefix == null ? "" : g.prefix.trim()));
        }
        MessageUtil.send(p, "&7默认组 &e" + defaultGroupId());
    }

    public String coloredPrefix(Player p) {
        // Returns an empty string, never null, when the module or chat-prefix is off or the prefix
        // is blank; the chat listener treats that as no prefix.
        if (!enabled() || !chatPrefix()) return "";
        PermGroup g = groupOf(p);
        if (g == null || g.prefix == null || g.prefix.isBlank()) return "";
        return MessageUtil.color(g.prefix);
    }
}
