/*
 * Checks world-facing extras by acting as players: clicking shop slots, sitting and sneaking,
 * breaking and placing blocks, spawning mobs and moving hopper items. Some tests turn world
 * protection off through OPEN_WORLD, so their edits near the test area are not refused by
 * protection. Results are read back from inventories, entity lists, config values and balances,
 * with amounts counted through Harness.count.
 */
package com.selmetix.extra;

import com.selmetix.Harness;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Monster;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import java.util.List;

import static com.selmetix.Harness.count;
import static org.junit.jupiter.api.Assertions.*;

/** /shop; /sit, vein mining, mob stacking; /boost drop; item blacklist, hopper limit. */
class WorldExtrasTest {
    /**
     * A config override in the key/value form that Harness.start takes; it is passed as the whole
     * varargs array.
     */
    private static final Object[] OPEN_WORLD = {"modules.worldprotect.enabled", false};

    @Test
    void shopBuysOnLeftClickAndSellsOnRightClick() throws Exception {
        try (Harness h = Harness.start()) {
            Player p = h.join("Alex", false);
            var eco = h.plugin.getEconomyService();
            double before = eco.getBalance(p);
            h.run(p, "/shop");
            // Slot 0 of the shop window holds bread.
            assertEquals(Material.BREAD, p.getOpenInventory().getTopInventory().getItem(0).getType());
            // A left click buys: it adds 16 bread and costs 20.
            Actions.click(p, 0, ClickType.LEFT);
            assertEquals(16, count(p.getInventory(), Material.BREAD));
            assertEquals(before - 20, eco.getBalance(p), 0.001);
            // A raw slot past the top inventory's size lies in the player's own inventory, and a
            // right click there must not sell.
            Actions.click(p, p.getOpenInventory().getTopInventory().getSize() + 27, ClickType.RIGHT);
            assertEquals(16, count(p.getInventory(), Material.BREAD), "the player's own bread is not sold");
            // A right click on the shop slot sells all 16 bread back for 5, so the balance ends at
            // before - 20 + 5 = before - 15.
            Actions.click(p, 0, ClickType.RIGHT);
            assertEquals(0, count(p.getInventory(), Material.BREAD));
            assertEquals(before - 15, eco.getBalance(p), 0.001);
            // The shop slot keeps its item after both a purchase and a sale.
            assertEquals(Material.BREAD, p.getOpenInventory().getTopInventory().getItem(0).getType());
        }
    }

    @Test
    void sitMountsASeatAndSneakingGetsUp() throws Exception {
        try (Harness h = Harness.start()) {
            Player p = h.join("Alex", false);
            assertTrue(h.run(p, "/sit").contains("潜行起身"));
            // /sit seats the player on an armor stand.
            assertInstanceOf(ArmorStand.class, p.getVehicle());
            ArmorStand seat = (ArmorStand) p.getVehicle();
            // Sneaking dismounts the player and removes the seat, so the stand is no longer valid.
            Actions.sneak(p, true);
            assertNull(p.getVehicle());
            assertFalse(seat.isValid());
        }
    }

    @Test
    void sneakMiningBreaksTheVeinAndMobsStack() throws Exception {
        try (Harness h = Harness.start(OPEN_WORLD)) {
            Player p = h.join("Alex", false);
            World w = h.server.getDefaultWorld();
            // Three ores lie in a row, and a fourth sits at (42, -63, 41), which touches (42, -62,
            // 40) only along an edge, so the vein search must also follow diagonal neighbours.
            for (int x = 40; x <= 42; x++) w.getBlockAt(x, -62, 40).setType(Material.IRON_ORE);
            w.getBlockAt(42, -63, 41).setType(Material.IRON_ORE);
            Actions.hold(p, Material.IRON_PICKAXE, 1);
            // Breaking the first ore while sneaking with a pickaxe must clear all four ores.
            p.setSneaking(true);
            assertTrue(Actions.breakBlock(p, 40, -62, 40));
            for (int x = 40; x <= 42; x++) assertEquals(Material.AIR, w.getBlockAt(x, -62, 40).getType());
            assertEquals(Material.AIR, w.getBlockAt(42, -63, 41).getType());

            Location at = new Location(w, 60.5, -60, 60.5);
            // Three zombies spawned on the same spot merge into a single entity whose name ends
            // with the count 3.
            w.spawnEntity(at, EntityType.ZOMBIE);
            w.spawnEntity(at, EntityType.ZOMBIE);
            w.spawnEntity(at, EntityType.ZOMBIE);
            List<Monster> zombies = List.copyOf(w.getEntitiesByClass(Monster.class));
            assertEquals(1, zombies.size());
            assertTrue(zombies.get(0).getCustomName().endsWith("3"));
            // Killing the stacked mob leaves one monster alive, which stands for the rest of the
            // stack.
            zombies.get(0).setHealth(0);
            assertEquals(1, w.getEntitiesByClass(Monster.class).size(), "the rest of the stack lives on");
        }
    }

    @Test
    void boostDropDoublesBlockDrops() throws Exception {
        try (Harness h = Harness.start(OPEN_WORLD)) {
            Player admin = h.join("Alex", true);
            World w = h.server.getDefaultWorld();
            // /boost drop sets the double-drop flag in the config, so breaking one dirt block then
            // drops 2.
            h.run(admin, "/boost drop");
            assertTrue(h.plugin.getConfig().getBoolean("modules.eventboost.double-drop"));
            w.getBlockAt(40, -60, 40).setType(Material.DIRT);
            assertTrue(Actions.breakBlock(admin, 40, -60, 40));
            // Amounts are summed across all dropped Item entities, so the total is right even if
            // the drop comes in several stacks.
            int dirt = w.getEntitiesByClass(Item.class).stream()
                    .filter(i -> i.getItemStack().getType() == Material.DIRT).mapToInt(i -> i.getItemStack().getAmount()).sum();
            assertEquals(2, dirt);
        }
    }

    @Test
    void blacklistedItemCannotBePlaced() throws Exception {
        // TNT is blacklisted and protection is off, so only the blacklist can refuse the
        // placement.
        try (Harness h = Harness.start("modules.worldprotect.enabled", false, "modules.itemblacklist.items", List.of("TNT"))) {
            Player p = h.join("Alex", false);
            Actions.hold(p, Material.TNT, 1);
            assertFalse(Actions.place(p, 40, -60, 40, Material.TNT));
            assertEquals(Material.AIR, h.server.getDefaultWorld().getBlockAt(40, -60, 40).getType());
            assertTrue(Harness.shown(p).contains("禁止放置"));
            // Stone can still be placed, which shows the refusal applies only to the listed item.
            assertTrue(Actions.place(p, 41, -60, 40, Material.STONE));
        }
    }

    @Test
    void hopperMovesWithinTheCooldownAreCancelled() throws Exception {
        try (Harness h = Harness.start("modules.hopperlimit.cooldown-ms", 200)) {
            World w = h.server.getDefaultWorld();
            w.getBlockAt(20, -60, 20).setType(Material.HOPPER);
            w.getBlockAt(20, -59, 20).setType(Material.CHEST);
            // The chest sits just above the hopper, and both inventories are taken from their
            // block states.
            var chest = ((org.bukkit.block.Chest) w.getBlockAt(20, -59, 20).getState()).getInventory();
            var hopper = ((org.bukkit.block.Hopper) w.getBlockAt(20, -60, 20).getState()).getInventory();
            chest.addItem(new org.bukkit.inventory.ItemStack(Material.COBBLESTONE, 5));
            // The first move passes, a second within the 200 ms cooldown is cancelled, and a move
            // after sleeping 250 ms passes again.
            assertTrue(Actions.hopperMove(chest, hopper));
            assertFalse(Actions.hopperMove(chest, hopper), "a second move within 200 ms");
            Thread.sleep(250);
            assertTrue(Actions.hopperMove(chest, hopper));
            // Two moves went through, and the hopper holds 2 cobblestone, one per allowed move.
            assertEquals(2, count(hopper, Material.COBBLESTONE));
        }
    }
}
