/*
 * Integration tests for the tab list header, the give, item and clear commands, armour-stand bots
 * and hopper counters, each on a fresh Harness. The counter test builds a column of red wool, a
 * hopper and a chest at x 10, z 10. It moves items by hand with Actions.hopperMove, with the
 * hopper limit turned off so that moves in quick succession are not refused.
 */
package com.selmetix.addon;

import com.selmetix.Harness;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Hopper;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import static org.junit.jupiter.api.Assertions.*;

/** Tab list, item manager, fake bots and hopper counters. */
class ServerToolsTest {

    @Test
    void tabListHeader() throws Exception {
        try (Harness h = Harness.start()) {
            Player a = h.join("Alex", false);
            h.join("Bob", false);
            // 40 ticks let the tab list refresh run while both players are online.
            h.tick(40);
            assertTrue(a.getPlayerListHeader().contains("欢迎来到服务器"), a.getPlayerListHeader());
            // The §f shows that the header keeps its colour codes; the count of 2 is Alex and Bob.
            assertTrue(a.getPlayerListHeader().contains("在线 §f2"), a.getPlayerListHeader());
        }
    }

    @Test
    void giveClearAndItem() throws Exception {
        try (Harness h = Harness.start()) {
            Player admin = h.join("Alex", true);
            Player bob = h.join("Bob", false);
            assertTrue(h.run(admin, "/give Bob diamond 5").contains("已给予"));
            assertTrue(bob.getInventory().contains(Material.DIAMOND, 5));
            assertTrue(h.run(admin, "/give Bob nosuchthing").contains("未知物品"));
            assertTrue(h.run(bob, "/give Bob diamond 5").contains("没有权限"));

            admin.getInventory().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
            h.run(admin, "/item name &bBlade");
            // The &b in the command is stored as the § colour code in the item's name.
            assertEquals("§bBlade", admin.getInventory().getItemInMainHand().getItemMeta().getDisplayName());

            h.run(admin, "/clear Bob");
            // contains(Material) with no amount is false only when no diamond is left.
            assertFalse(bob.getInventory().contains(Material.DIAMOND));
        }
    }

    @Test
    void botSpawnAndRemove() throws Exception {
        try (Harness h = Harness.start()) {
            Player a = h.join("Alex", true);
            World w = a.getWorld();
            h.run(a, "/bot spawn steve");
            // A bot is an armour stand whose name holds both the bot tag and the bot's name.
            assertEquals(1, w.getEntities().stream().filter(e -> e instanceof ArmorStand && e.getCustomName() != null
                    && e.getCustomName().contains("[假人]") && e.getCustomName().contains("steve")).count());
            assertTrue(h.run(a, "/bot list").contains("steve"));
            h.run(a, "/bot remove steve");
            assertEquals(0, w.getEntities().stream().filter(e -> e instanceof ArmorStand && e.getCustomName() != null
                    && e.getCustomName().contains("steve")).count());
        }
    }

    /** The hopper rate limit (job 51) would refuse moves that follow each other within 200 ms. */
    private static final Object[] NO_HOPPER_LIMIT = {"modules.hopperlimit.enabled", false};

    /** A chest above a hopper that points down at red wool; returns {chest, hopper}. */
    private static Inventory[] counterLine(World w, int amount) {
        // The hopper at y -60 sits between the wool below it and the chest above it.
        w.getBlockAt(10, -61, 10).setType(Material.RED_WOOL);
        w.getBlockAt(10, -60, 10).setType(Material.HOPPER);
        w.getBlockAt(10, -59, 10).setType(Material.CHEST);
        Inventory chest = ((org.bukkit.block.Chest) w.getBlockAt(10, -59, 10).getState()).getInventory();
        chest.addItem(new ItemStack(Material.COBBLESTONE, amount));
        return new Inventory[] {chest, ((Hopper) w.getBlockAt(10, -60, 10).getState()).getInventory()};
    }

    /** Hopper counters: counted items are totalled per item and leave the line once. */
    @Test
    void countedItemsLeaveTheLineOnce() throws Exception {
        try (Harness h = Harness.start(NO_HOPPER_LIMIT)) {
            Player a = h.join("Alex", true);
            Inventory[] line = counterLine(a.getWorld(), 5);
            // Ten moves for five items, so the moves made on an already empty chest must do
            // nothing.
            for (int i = 0; i < 10; i++) Actions.hopperMove(line[0], line[1]);
            assertFalse(line[0].contains(Material.COBBLESTONE), "the source empties");
            // Counted items leave the line instead of piling up in the hopper.
            assertFalse(line[1].contains(Material.COBBLESTONE), "nothing enters the counting hopper");
            String out = h.run(a, "/counter red");
            // A total of 5 matches the five cobblestone, each counted once.
            assertTrue(out.contains("总数: 5") && out.contains("COBBLESTONE"), out);
        }
    }
}
