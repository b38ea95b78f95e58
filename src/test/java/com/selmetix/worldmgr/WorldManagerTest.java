/*
 * Drives the /world subcommands as an admin: create, tp, unload, load and delete. Each step is
 * checked by its reply and by Bukkit's list of loaded worlds, the player's current world, or the
 * folders under the harness directory h.dir.
 */
package com.selmetix.worldmgr;

import com.selmetix.Harness;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/** /world create, tp, unload, delete, and an unknown world. */
class WorldManagerTest {

    @Test
    void createTeleportUnload() throws Exception {
        try (Harness h = Harness.start()) {
            Player alex = h.join("Alex", true);
            assertTrue(h.run(alex, "/world create testland normal flat").contains("世界已创建"));
            World made = Bukkit.getWorld("testland");
            assertNotNull(made);
            assertTrue(h.run(alex, "/world tp testland").contains("已传送"));
            assertSame(made, alex.getWorld());
            assertTrue(h.run(alex, "/world unload testland").contains("已卸载"));
            assertNull(Bukkit.getWorld("testland"));
            // Unloading the world Alex stands in must move him back to the default world.
            assertSame(h.server.getDefaultWorld(), alex.getWorld());
        }
    }

    /**
     * The environment is given only at create; load is not told it, yet after unload and load the
     * world must still be nether.
     */
    @Test
    void reloadedNetherWorldStaysNether() throws Exception {
        try (Harness h = Harness.start()) {
            Player alex = h.join("Alex", true);
            h.run(alex, "/world create arena nether flat");
            assertTrue(h.run(alex, "/world unload arena").contains("已卸载"));
            assertTrue(h.run(alex, "/world load arena").contains("已加载"));
            assertEquals(World.Environment.NETHER, Bukkit.getWorld("arena").getEnvironment());
        }
    }

    @Test
    void deleteRemovesWorldFoldersOnly() throws Exception {
        try (Harness h = Harness.start()) {
            Player alex = h.join("Alex", true);
            h.run(alex, "/world create testland normal flat");
            // plugins is a folder under the server directory but not a world, so delete must
            // refuse it even with confirm and leave the plug-in's data folder in place.
            assertTrue(h.run(alex, "/world delete plugins confirm").contains("不是世界文件夹"));
            assertTrue(new File(h.dir, "plugins/SelmeTix").isDirectory());
            assertTrue(h.run(alex, "/world delete testland confirm").contains("已删除世界文件夹"));
            // testland is deleted while still loaded from create, and its folder must be gone.
            assertFalse(new File(h.dir, "testland").exists());
        }
    }

    @Test
    void unknownWorldIsRefused() throws Exception {
        try (Harness h = Harness.start()) {
            Player alex = h.join("Alex", true);
            // A name no loaded world has gets the not-loaded reply, and Alex stays where he was.
            assertTrue(h.run(alex, "/world tp nowhere").contains("世界未加载"));
            assertSame(h.server.getDefaultWorld(), alex.getWorld());
        }
    }
}
