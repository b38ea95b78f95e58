package com.selmetix.perms;

import com.selmetix.Harness;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** /group set grants the group's nodes; /group info; a non-admin may not set. */
class PermissionGroupTest {

    @Test
    void setVipGrantsNodesAndInfoShowsIt() throws Exception {
        try (Harness h = Harness.start()) {
            Player op = h.join("Ops", true);
            Player b = h.join("Bob", false);
            h.tick(5);
            assertFalse(b.hasPermission("selmetix.fly"));
            assertTrue(h.run(b, "/group set Bob vip").contains("没有权限"));

            assertTrue(h.run(op, "/group set Bob vip").contains("vip"));
            assertTrue(b.hasPermission("selmetix.fly"));
            assertTrue(b.hasPermission("group.vip"));
            assertTrue(h.run(op, "/group info Bob").contains("Bob → vip"));
            assertTrue(h.run(b, "/group info").contains("vip"));

            // Enabled again with Bob online, as a server reload does, the plug-in gives him his own
            // group and not the default one.
            h.server.getPluginManager().disablePlugin(h.plugin);
            h.server.getPluginManager().enablePlugin(h.plugin);
            assertTrue(b.hasPermission("group.vip"));
            assertFalse(b.hasPermission("group.default"));
        }
    }

    @Test
    void nodeNamingAnOptionGrantsNoAdmin() throws Exception {
        try (Harness h = Harness.start("modules.permissiongroups.groups.builder.permissions", List.of("selmetix.use", "shop.option"))) {
            Player op = h.join("Ops", true);
            Player b = h.join("Bob", false);
            h.run(op, "/group set Bob builder");
            assertTrue(b.hasPermission("shop.option"));
            assertTrue(h.run(b, "/eco give Bob 1000").contains("没有权限"));
        }
    }
}
