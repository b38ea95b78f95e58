// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit API type of the same name: permission nodes a plug-in sets on a player. */
public class PermissionAttachment {
    private final Plugin plugin;
    private final Player permissible;
    private final Map<String, Boolean> perms = new LinkedHashMap<>();

    public PermissionAttachment(Plugin plugin, Player permissible) {
        this.plugin = plugin;
        this.permissible = permissible;
    }

    public Map<String, Boolean> getPermissions() { return new LinkedHashMap<>(perms); }

    public void setPermission(String name, boolean value) {
        perms.put(name.toLowerCase(java.util.Locale.ROOT), value);
        permissible.recalculatePermissions();
    }

    public boolean remove() { return permissible.removeAttachment(this); }
}
