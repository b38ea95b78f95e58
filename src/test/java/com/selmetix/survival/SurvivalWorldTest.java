/*
 * Tests survival features one per test: a sign chest shop, a death chest only its owner may open,
 * breaking a tree log felling the logs above, night skipped by a share of sleepers, and a
 * silk-touch spawner keeping its mob. Each test builds its blocks with setType at fixed
 * coordinates and acts through Actions. Results are read back from block states, inventories via
 * Harness.count, balances and shown messages. OPEN_WORLD turns world protection off for tests
 * whose breaks and placements should be judged only by the feature under test.
 */
package com.selmetix.survival;

import com.selmetix.Harness;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import static com.selmetix.Harness.count;
import static org.junit.jupiter.api.Assertions.*;

/** Chest shop, death chest, timber, sleep skip, spawner pickup. */
class SurvivalWorldTest {
    /**
     * A key/value pair handed whole to Harness.start as its varargs.
     */
    private static final Object[] OPEN_WORLD = {"modules.worldprotect.enabled", false};

    @Test
    void chestShopSaleMovesItemsAndMoney() throws Exception {
        try (Harness h = Harness.start(OPEN_WORLD)) {
            Player owner = h.join("Alex", false), buyer = h.join("Bea", false);
            World w = h.server.getDefaultWorld();
            Block chestBlock = w.getBlockAt(40, -60, 40);
            chestBlock.setType(Material.CHEST);
            ((Chest) chestBlock.getState()).getInventory().addItem(new ItemStack(Material.DIAMOND, 5));
            Block signBlock = w.getBlockAt(40, -59, 40);
            signBlock.setType(Material.OAK_SIGN);
            // Sign lines are the shop tag, the item and amount DIAMOND:2, and the price 50.
            assertTrue(Actions.sign(owner, 40, -59, 40, new String[]{"[Shop]", "DIAMOND:2", "50"}));
            assertTrue(Harness.shown(owner).contains("商店已创建"));

            var eco = h.plugin.getEconomyService();
            double ownerBefore = eco.getBalance(owner), buyerBefore = eco.getBalance(buyer);
            // Bea using the sign buys one lot: the chest goes from 5 diamonds to 3, and 50 moves
            // from her balance to the owner's.
            Actions.use(buyer, 40, -59, 40, false);
            assertEquals(2, count(buyer.getInventory(), Material.DIAMOND));
            assertEquals(3, count(((Chest) chestBlock.getState()).getInventory(), Material.DIAMOND));
            assertEquals(buyerBefore - 50, eco.getBalance(buyer), 0.001);
            assertEquals(ownerBefore + 50, eco.getBalance(owner), 0.001);
        }
    }

    @Test
    void deathChestHoldsDropsForItsOwnerOnly() throws Exception {
        // keepinventory is off so that Alex's death drops his items.
        try (Harness h = Harness.start("modules.worldprotect.enabled", false, "modules.keepinventory.enabled", false)) {
            Player dead = h.join("Alex", false), other = h.join("Bea", false);
            // Alex dies standing at 40.5,-60,40.5, and the chest is expected in block 40,-60,40
            // with all 7 diamonds and no loose items left.
            Actions.move(dead, 40.5, -60, 40.5, null);
            Actions.hold(dead, Material.DIAMOND, 7);
            dead.setHealth(0);
            Block b = h.server.getDefaultWorld().getBlockAt(40, -60, 40);
            assertEquals(Material.CHEST, b.getType());
            assertEquals(7, count(((Chest) b.getState()).getInventory(), Material.DIAMOND));
            assertTrue(h.server.getDefaultWorld().getEntitiesByClass(Item.class).isEmpty());

            // Bea may neither open nor break the chest and is told whose it is; Alex may open it
            // only after he respawns.
            assertFalse(Actions.use(other, 40, -60, 40, false));
            assertFalse(Actions.breakBlock(other, 40, -60, 40));
            assertTrue(Harness.shown(other).contains("别人的死亡箱"));
            dead.spigot().respawn();
            assertTrue(Actions.use(dead, 40, -60, 40, false));
            assertEquals(7, count(dead.getOpenInventory().getTopInventory(), Material.DIAMOND));
        }
    }

    @Test
    void breakingALogFellsTheLogsAbove() throws Exception {
        try (Harness h = Harness.start(OPEN_WORLD)) {
            Player p = h.join("Alex", false);
            World w = h.server.getDefaultWorld();
            // A column of logs from y -60 to -56 at 40,40 plus one side log at 41,-56,40 touching
            // the top.
            for (int y = -60; y <= -56; y++) w.getBlockAt(40, y, 40).setType(Material.OAK_LOG);
            w.getBlockAt(41, -56, 40).setType(Material.OAK_LOG);
            // Breaking at -59 clears -59 to -56 and the touching side log, while the log at -60
            // below stays.
            assertTrue(Actions.breakBlock(p, 40, -59, 40));
            for (int y = -59; y <= -56; y++) assertEquals(Material.AIR, w.getBlockAt(40, y, 40).getType());
            assertEquals(Material.AIR, w.getBlockAt(41, -56, 40).getType());
            assertEquals(Material.OAK_LOG, w.getBlockAt(40, -60, 40).getType(), "logs below stay");
        }
    }

    @Test
    void nightIsSkippedWhenEnoughPlayersSleep() throws Exception {
        // With 50 percent and four players: one sleeper is 25 percent and leaves the night, two
        // are 50 percent and skip it.
        try (Harness h = Harness.start("modules.sleepskip.percent", 50)) {
            Player a = h.join("Alex", false);
            Player b = h.join("Bea", false);
            h.join("Cid", false);
            h.join("Dan", false);
            World w = h.server.getDefaultWorld();
            // 18000 is night; the skip must set the time below 1000.
            w.setTime(18000);
            w.getBlockAt(3, -60, 3).setType(Material.RED_BED);
            w.getBlockAt(5, -60, 5).setType(Material.RED_BED);
            Actions.use(a, 3, -60, 3, false);
            assertTrue(w.getTime() >= 18000, "one of four asleep is not enough");
            Actions.use(b, 5, -60, 5, false);
            assertTrue(w.getTime() < 1000);
            assertTrue(Harness.shown(a).contains("夜晚已跳过"));
        }
    }

    @Test
    void spawnerPickedUpWithSilkTouchKeepsItsMob() throws Exception {
        try (Harness h = Harness.start(OPEN_WORLD)) {
            Player p = h.join("Alex", false);
            World w = h.server.getDefaultWorld();
            Block b = w.getBlockAt(40, -60, 40);
            b.setType(Material.SPAWNER);
            CreatureSpawner state = (CreatureSpawner) b.getState();
            state.setSpawnedType(EntityType.ZOMBIE);
            // update writes the ZOMBIE type into the block before it is broken.
            state.update();
            ItemStack pick = new ItemStack(Material.DIAMOND_PICKAXE);
            pick.addUnsafeEnchantment(Enchantment.SILK_TOUCH, 1);
            p.getInventory().setItemInMainHand(pick);
            assertTrue(Actions.breakBlock(p, 40, -60, 40));

            // Finds the dropped item whose meta carries a block state and reads the spawned type
            // from that state.
            ItemStack drop = w.getEntitiesByClass(Item.class).stream().map(Item::getItemStack)
                    .filter(i -> i.getItemMeta() instanceof BlockStateMeta m && m.hasBlockState()).findFirst().orElseThrow();
            assertEquals(EntityType.ZOMBIE, ((CreatureSpawner) ((BlockStateMeta) drop.getItemMeta()).getBlockState()).getSpawnedType());
            p.getInventory().setItemInMainHand(drop);
            // Placing that item elsewhere gives the new spawner the same ZOMBIE type.
            assertTrue(Actions.place(p, 45, -60, 45, Material.SPAWNER));
            assertEquals(EntityType.ZOMBIE, ((CreatureSpawner) w.getBlockAt(45, -60, 45).getState()).getSpawnedType());
        }
    }
}
