/*
 * Tests of RPG classes, skills and attribute points, custom and RPG mobs, dungeons and minigames,
 * each on a fresh Harness server. Dungeon types are written straight into the cloud data store by
 * dungeonType() and reloaded before /dungeon play. Dungeon and minigame runs move players into
 * generated worlds whose names start with gac_d_ or gac_mg_, and the tests check they come back
 * with rewards and their stored inventories. breakMatchStart() swaps a private session map by
 * reflection to force a failed match start. Two tests restart the harness to check that data saved
 * at stop can be read back.
 */
package com.selmetix.play;

import com.selmetix.Harness;
import com.selmetix.minigame.MinigameManager;
import com.selmetix.rpg.RpgSkillType;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.*;

/** RPG, custom and RPG mobs, dungeons, minigames. */
class PlayTest {

    /** Kills every non-player living entity in the player's world by hitting it. */
    private static int killAll(Player p) {
        // The count covers every non-player entity in the list, whether or not the hits killed it.
        // The tests compare it with a stage's mob amount.
        int n = 0;
        for (LivingEntity e : p.getWorld().getLivingEntities()) {
            if (e instanceof Player) continue;
            // At most 500 hits each, so an entity that never dies cannot hang the test.
            for (int i = 0; i < 500 && !e.isDead(); i++) Actions.hit(p, e);
            n++;
        }
        return n;
    }

    /** Stores a dungeon type with the given stages and reloads the types. */
    private static void dungeonType(Harness h, String id, List<Map<String, Object>> stages) {
        YamlConfiguration y = h.plugin.getCloudDataStore().getYaml("dungeon_types");
        String p = "types." + id + ".";
        // An entry fee of 0 leaves the reward as the only balance change: exactly +100 money and
        // two diamonds, as the dungeon tests assert.
        y.set(p + "entry-fee", 0.0);
        y.set(p + "reward-money", 100.0);
        y.set(p + "reward-items", List.of("DIAMOND:2"));
        y.set(p + "stages", stages);
        // Storing alone is not enough; loadTypes() re-reads the types so /dungeon play finds the
        // new id.
        h.plugin.getCloudDataStore().putYaml("dungeon_types", y);
        h.plugin.getDungeonManager().loadTypes();
    }

    /** Takes the potion out of the open brewing stand's first slot and puts it back, twice. */
    private static void takeOutAndBackTwice(Player p) {
        // Each take-out or put-back is one left click on slot 0, so four clicks make two round
        // trips.
        for (int i = 0; i < 4; i++) Actions.click(p, 0, ClickType.LEFT);
    }

    @Test
    void rpgClassStatsSkillAndPoints() throws Exception {
        try (Harness h = Harness.start("modules.worldprotect.enabled", false)) {
            World w = h.server.getDefaultWorld();
            Player a = h.join("Alex", true);
            assertTrue(h.run(a, "/rpg class mage").contains("法师"));
            String stats = h.run(a, "/rpg stats");
            assertTrue(stats.contains("Lv.1") && stats.contains("法师"), stats);

            a.getInventory().setItemInMainHand(new ItemStack(Material.IRON_PICKAXE));
            // Clears earlier messages, so shown(a) holds only what the mining below produced.
            a.received().clear();
            // Eight coal ores at x 5, y -61, z 0..7, each broken with the iron pickaxe; together
            // they reach mining Lv.2.
            for (int z = 0; z < 8; z++) {
                w.getBlockAt(5, -61, z).setType(Material.COAL_ORE);
                assertTrue(Actions.breakBlock(a, 5, -61, z));
            }
            assertTrue(Harness.shown(a).contains("挖矿 升到 Lv.2"), Harness.shown(a));
            assertTrue(h.run(a, "/rpg skills").contains("挖矿 Lv.2"));

            h.run(a, "/rpg admin addxp Alex 100");
            // Spending 2 points on str succeeds, and a later request for 5 is refused for too few
            // points.
            assertTrue(h.run(a, "/rpg skill str 2").contains("str +2"));
            assertTrue(h.run(a, "/rpg stats").contains("力量 2"));
            assertTrue(h.run(a, "/rpg skill str 5").contains("属性点不足"));

            // A potion taken out of a brewing stand gives alchemy XP once per finished brew.
            w.getBlockAt(9, -60, 0).setType(Material.BREWING_STAND);
            // Opens the brewing stand, then slot 0 of its top inventory gets a potion.
            Actions.use(a, 9, -60, 0, false);
            a.getOpenInventory().getTopInventory().setItem(0, new ItemStack(Material.POTION));
            // Holds the profile's map and reads it after the clicks, so the assertions see XP
            // added later.
            Map<RpgSkillType, Double> skillXp = h.plugin.getRpgService().profile(a).skillXp;
            takeOutAndBackTwice(a);
            assertEquals(0.0, skillXp.getOrDefault(RpgSkillType.ALCHEMY, 0.0), "no brew, no XP");
            // After one brew, two take-outs total 6.0 XP, which per the note above is granted once
            // for that brew.
            Actions.brew(w.getBlockAt(9, -60, 0));
            takeOutAndBackTwice(a);
            assertEquals(6.0, skillXp.getOrDefault(RpgSkillType.ALCHEMY, 0.0), 0.001);
        }
    }

    @Test
    void customMobAndRpgMobSkill() throws Exception {
        try (Harness h = Harness.start()) {
            Player a = h.join("Alex", true);
            World w = a.getWorld();
            assertTrue(h.run(a, "/cmob spawn brute").contains("已生成"));
            LivingEntity brute = w.getLivingEntities().stream()
                    .filter(e -> e.getCustomName() != null && e.getCustomName().contains("狂暴僵尸")).findFirst().orElseThrow();
            assertEquals(EntityType.ZOMBIE, brute.getType());
            // The brute spawns as a zombie with 40 health.
            assertEquals(40.0, brute.getHealth());

            assertTrue(h.run(a, "/rpgmob spawn necrolord").contains("necrolord"));
            boolean summoned = false;
            // Up to 60 rounds of 20 ticks, with a 100 ms sleep between rounds, let the cooldowns
            // pass in real time.
            for (int s = 0; s < 60 && !summoned; s++) {
                h.tick(20);
                summoned = w.getLivingEntities().stream().anyMatch(e -> e.getCustomName() != null && e.getCustomName().contains("仆从"));
                if (!summoned) Thread.sleep(100); // skill cooldowns are in wall-clock ms
            }
            assertTrue(summoned, "the necrolord summons its minion");
        }
    }

    @Test
    void dungeonRunStageAndReward() throws Exception {
        try (Harness h = Harness.start()) {
            Player a = h.join("Alex", true);
            World home = a.getWorld();
            dungeonType(h, "trial", List.of(
                    Map.of("kind", "KILL_MOBS", "title", "清怪", "mob", "ZOMBIE", "amount", 2),
                    Map.of("kind", "KILL_MOBS", "title", "再清", "mob", "ZOMBIE", "amount", 1)));
            double before = h.plugin.getEconomyService().getBalance(a);
            h.run(a, "/dungeon play trial");
            assertTrue(a.getWorld().getName().startsWith("gac_d_trial"), a.getWorld().getName());
            // The first stage spawned exactly the two zombies it asks for.
            assertEquals(2, killAll(a));
            assertTrue(Harness.shown(a).contains("阶段完成"));
            killAll(a);
            assertTrue(Harness.shown(a).contains("通关奖励"));
            // The entry fee is 0, so the balance rises by exactly the 100 reward.
            assertEquals(before + 100, h.plugin.getEconomyService().getBalance(a), 0.001);
            assertTrue(a.getInventory().contains(Material.DIAMOND, 2));
            assertEquals(home, a.getWorld(), "sent back after the run");
        }
    }

    @Test
    void minigameQueueMatchWinAndInventories() throws Exception {
        try (Harness h = Harness.start()) {
            Player a = h.join("Alex", false);
            Player b = h.join("Bob", false);
            a.getInventory().addItem(new ItemStack(Material.DIRT, 5));
            b.getInventory().addItem(new ItemStack(Material.OAK_LOG, 3));
            World home = a.getWorld();
            double before = h.plugin.getEconomyService().getBalance(a);
            // The second join fills the queue, and both players are moved into one gac_mg_sumo
            // world with their inventories stored and cleared.
            String j = h.run(a, "/mg join sumo");
            assertTrue(j.contains("已加入"), j);
            h.run(b, "/mg join sumo");
            assertTrue(a.getWorld().getName().startsWith("gac_mg_sumo"), a.getWorld().getName());
            assertEquals(b.getWorld(), a.getWorld());
            assertFalse(a.getInventory().contains(Material.DIRT), "inventory stored and cleared");
            // 7 s = 140 ticks until the match starts and the stick is handed out.
            h.tick(20 * 7);
            assertTrue(a.getInventory().contains(Material.STICK), "the match started");
            // Bob moves to y 30. The assertions then expect Alex's win reward and both players
            // back home with their own items and no stick.
            Actions.move(b, b.getLocation().getX(), 30, b.getLocation().getZ(), null);
            h.tick(20);
            assertTrue(Harness.shown(a).contains("胜利奖励"), Harness.shown(a));
            assertTrue(h.plugin.getEconomyService().getBalance(a) > before);
            assertEquals(home, a.getWorld());
            assertEquals(home, b.getWorld());
            assertTrue(a.getInventory().contains(Material.DIRT, 5) && !a.getInventory().contains(Material.STICK));
            assertTrue(b.getInventory().contains(Material.OAK_LOG, 3));
        }
    }

    /** Any failure while a match is being set up (here: the session table refusing the new session). */
    private static void breakMatchStart(Harness h) throws Exception {
        Field f = MinigameManager.class.getDeclaredField("sessions");
        f.setAccessible(true);
        // The replacement map throws on put, so registering the new session fails during match
        // setup.
        f.set(h.plugin.getMinigameManager(), new ConcurrentHashMap<String, Object>() {
            @Override public Object put(String k, Object v) { throw new IllegalStateException("no room"); }
        });
    }

    @Test
    void failedMatchStartRequeuesOnceAndGivesInventoriesBack() throws Exception {
        try (Harness h = Harness.start()) {
            Player a = h.join("Alex", false);
            Player b = h.join("Bob", false);
            a.getInventory().addItem(new ItemStack(Material.DIAMOND, 7));
            breakMatchStart(h);
            h.run(a, "/mg join sumo");
            h.run(b, "/mg join sumo");
            // Exactly one failure message: the re-queued pair must not start and fail again in a
            // loop.
            long fails = a.received().stream().filter(s -> s.contains("开局失败")).count();
            assertEquals(1, fails, "one failed start, no retry loop");
            assertTrue(a.getInventory().contains(Material.DIAMOND, 7), "the inventory is given back");
            String again = h.run(a, "/mg join sumo");
            // "(2/2)" after Alex joins again shows both players were already back in the queue.
            assertTrue(again.contains("(2/2)"), "both were queued again: " + again);
        }
    }

    @Test
    void shutdownWithRunningGamesStillSaves() throws Exception {
        Harness h = Harness.start("modules.worldprotect.enabled", false);
        Player a = h.join("Alex", true);
        // This break is the block-log entry checked after the restart.
        Actions.breakBlock(a, 3, -61, 3);
        dungeonType(h, "trial", List.of(Map.of("kind", "KILL_MOBS", "mob", "ZOMBIE", "amount", 2)));
        Player b = h.join("Bob", false);
        h.run(b, "/dungeon play trial");
        Player c = h.join("Carl", false);
        Player d = h.join("Dave", false);
        h.run(c, "/mg join sumo");
        h.run(d, "/mg join sumo");
        // Both a dungeon and a minigame are running when restart() stops the server.
        assertTrue(b.getWorld().getName().startsWith("gac_d_") && c.getWorld().getName().startsWith("gac_mg_"));
        try (Harness h2 = h.restart()) {
            Player a2 = h2.join("Alex", true);
            h2.run(a2, "/co i");
            // Clears the reply to /co i, so only the inspection output of the use below is
            // checked.
            a2.received().clear();
            Actions.use(a2, 3, -61, 3, false);
            assertTrue(Harness.shown(a2).contains("破坏"), "the block log was saved at stop: " + Harness.shown(a2));
        }
    }

    @Test
    void blankBossNameNeedsTheBoss() throws Exception {
        try (Harness h = Harness.start()) {
            Player a = h.join("Alex", true);
            // A KILL_BOSS stage whose boss name is the empty string.
            dungeonType(h, "boss", List.of(Map.of("kind", "KILL_BOSS", "mob", "ZOMBIE", "boss", "")));
            h.run(a, "/dungeon play boss");
            World w = a.getWorld();
            // A skeleton spawned by the test, not by the stage; killing it must not finish the
            // stage.
            LivingEntity stray = (LivingEntity) w.spawnEntity(new Location(w, 2, 65, 2), EntityType.SKELETON);
            for (int i = 0; i < 500 && !stray.isDead(); i++) Actions.hit(a, stray);
            assertTrue(stray.isDead());
            assertFalse(Harness.shown(a).contains("通关"), "a stray kill does not win the boss stage");
            killAll(a);
            assertTrue(Harness.shown(a).contains("通关奖励"));
        }
    }

    @Test
    void killStageAboveTheSpawnCapCanBeWon() throws Exception {
        try (Harness h = Harness.start()) {
            Player a = h.join("Alex", true);
            dungeonType(h, "horde", List.of(Map.of("kind", "KILL_MOBS", "mob", "ZOMBIE", "amount", 30)));
            h.run(a, "/dungeon play horde");
            // fewer than 30 stand at once (at most 24 spawn, and the world caps mobs per chunk)
            int kills = 0;
            // Up to 10 rounds; each round kills the batch standing, and the sum must be exactly
            // 30, the stage amount.
            for (int round = 0; round < 10 && !Harness.shown(a).contains("通关奖励"); round++) kills += killAll(a);
            assertTrue(Harness.shown(a).contains("通关奖励"), "fresh batches until the amount is reached");
            assertEquals(30, kills);
        }
    }
}
