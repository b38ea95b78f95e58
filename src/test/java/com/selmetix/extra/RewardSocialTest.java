/*
 * Drives the reward and social commands end to end. Each test joins players into a fresh harness,
 * runs chat or commands as them, and checks the replies, stored data, spawned entities or
 * balances. Money is checked against balances taken before the commands, so the results hold for
 * any starter amount. Facts that no command shows are read directly, from the cloud data store or
 * from the bounty map of AdminSocialExtras.
 */
package com.selmetix.extra;

import com.selmetix.Harness;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import java.util.Arrays;
import java.util.Objects;

import static org.junit.jupiter.api.Assertions.*;

/** /playtime and /top; /mail, /crate and /hb; /maintenance; /job /clan /marry /pet /title /bounty. */
class RewardSocialTest {

    @Test
    void playtimeAndLeaderboards() throws Exception {
        try (Harness h = Harness.start()) {
            Player a = h.join("Alex", true), b = h.join("Bea", false), c = h.join("Cid", false);
            String time = h.run(a, "/playtime");
            // The (?s) flag lets . match newlines, so the hours-and-minutes text may appear
            // anywhere in a multi-line reply; on failure the reply itself is printed.
            assertTrue(time.matches("(?s).*在线时长.*\\d+ 小时 \\d+ 分.*"), time);
            h.run(a, "/eco give Bea 500");
            h.run(a, "/eco give Cid 200");
            String top = h.run(a, "/top");
            assertTrue(top.contains("排行榜"), top);
            // From equal starts, gifts of 500 and 200 rank Bea first, Cid second and Alex third.
            assertTrue(top.contains("#1 Bea") && top.contains("#2 Cid") && top.contains("#3 Alex"), "richest first: " + top);
            String byTime = h.run(a, "/top playtime");
            assertTrue(byTime.contains("Alex") && byTime.contains("Bea"));
        }
    }

    @Test
    void mailCrateAndRedPacketMoveMoney() throws Exception {
        try (Harness h = Harness.start()) {
            Player a = h.join("Alex", false), b = h.join("Bea", false);
            var eco = h.plugin.getEconomyService();
            double a0 = eco.getBalance(a), b0 = eco.getBalance(b);
            // Mail with an amount takes the money from the sender at once, but the recipient only
            // receives it when running /mail, which claims it.
            h.run(a, "/mail send Bea 100");
            assertEquals(a0 - 100, eco.getBalance(a), 0.001);
            assertTrue(h.run(b, "/mail").contains("邮件已领取"));
            assertEquals(b0 + 100, eco.getBalance(b), 0.001);

            h.run(a, "/crate");
            // The crate costs 100 here: the balance goes from a0 - 100 after the mail to a0 - 200,
            // and at least one item must arrive in the inventory.
            assertEquals(a0 - 200, eco.getBalance(a), 0.001);
            assertTrue(Arrays.stream(a.getInventory().getContents()).anyMatch(Objects::nonNull));

            // A packet of 100 split between 2 players takes the full 100 from the sender at once,
            // which brings Alex to a0 - 300.
            h.run(a, "/hb 100 2");
            assertEquals(a0 - 300, eco.getBalance(a), 0.001);
            assertTrue(h.run(b, "/hb").contains("抢到红包"));
            assertTrue(h.run(b, "/hb").contains("已经抢过"));
            assertTrue(h.run(a, "/hb").contains("抢到红包"));
            // Both shares reached the two players and the mail only moved money between them, so
            // their sum is short only by the 100 the crate cost.
            assertEquals(a0 + b0 - 100, eco.getBalance(a) + eco.getBalance(b), 0.001);
            assertTrue(h.run(b, "/hb").contains("没有可抢"));
            h.run(a, "/hb 50 2");
            h.run(a, "/hb 50 2");
            // The second /hb replaces the first while it is still unclaimed, and the first
            // packet's 50 is refunded, so the pair is short 100 for the crate plus the 50 still
            // held in the open packet.
            assertEquals(a0 + b0 - 150, eco.getBalance(a) + eco.getBalance(b), 0.001, "the packet replaced while open is given back");
        }
    }

    /** The mode has its own setting apart from modules.maintenance.enabled, so /maintenance on after off takes effect. */
    @Test
    void maintenanceKicksAndBlocksLogins() throws Exception {
        try (Harness h = Harness.start()) {
            Player admin = h.join("Alex", true), guest = h.join("Bea", false);
            // The mode is switched off before it is switched on, so the test covers turning it on
            // from the off state.
            h.run(admin, "/maintenance off");
            h.run(admin, "/maintenance on");
            // Turning the mode on kicks the online non-admin with a maintenance message, while the
            // admin who ran the command stays online.
            assertFalse(guest.isOnline());
            assertTrue(Harness.shown(guest).contains("维护"));
            assertTrue(admin.isOnline());
            // join returns null when a login is refused; while the mode is on, non-admins are
            // refused and admins still get in.
            assertNull(h.join("Cid", false));
            assertNotNull(h.join("Dan", true));
            h.run(admin, "/maintenance off");
            assertNotNull(h.join("Eve", false));
        }
    }

    @Test
    void clanMarryPetTitleAndBounty() throws Exception {
        try (Harness h = Harness.start()) {
            Player a = h.join("Alex", false), b = h.join("Bea", false);
            AdminSocialExtras social = h.plugin.getAdminSocial();
            h.run(a, "/clan Knights");
            assertTrue(h.run(a, "/clan").contains("当前：Knights"));
            h.run(a, "/marry Bea");
            assertTrue(Harness.shown(b).contains("Alex 与 Bea 结婚"));
            // No command shows a marriage (and it needs no acceptance): read the stored social document.
            var stored = h.plugin.getCloudDataStore().getYaml("social");
            // The marriage is stored in both directions: each player's UUID key holds the other's
            // UUID under marry.
            assertEquals(b.getUniqueId().toString(), stored.getString(a.getUniqueId() + ".marry"));
            assertEquals(a.getUniqueId().toString(), stored.getString(b.getUniqueId() + ".marry"));

            h.run(a, "/pet");
            // The pet is the first wolf found in the default world, and it must be owned by Alex.
            Wolf pet = h.server.getDefaultWorld().getEntitiesByClass(Wolf.class).iterator().next();
            assertEquals(a, pet.getOwner());
            h.run(a, "/pet remove");
            assertTrue(h.server.getDefaultWorld().getEntitiesByClass(Wolf.class).isEmpty());

            h.run(a, "/title Hero");
            // Bea's message log is cleared so that the check sees only the chat line that follows.
            b.received().clear();
            // Text without a slash goes out as chat, and the chosen title must appear in it as a
            // [Hero] prefix.
            h.run(a, "hello");
            assertTrue(Harness.shown(b).contains("[Hero]"));

            var eco = h.plugin.getEconomyService();
            double a0 = eco.getBalance(a);
            h.run(a, "/bounty Bea 100");
            assertEquals(a0 - 100, eco.getBalance(a), 0.001);
            // The loop stops as soon as Bea dies, so no hit lands on a dead player, with a limit
            // of 50 hits.
            for (int i = 0; i < 50 && !b.isDead(); i++) Actions.hit(a, b);
            assertTrue(b.isDead(), "50 hits kill");
            // Alex posted the bounty and also made the kill, so claiming it brings him back to
            // exactly a0, and the bounty entry for Bea is removed.
            assertEquals(a0, eco.getBalance(a), 0.001);
            assertNull(social.bounties().get(b.getUniqueId()));
        }
    }

    @Test
    void plainJobPaysForItsWork() throws Exception {
        // RPG and world protection are turned off, so whether the break succeeds and what it pays
        // depend only on the job.
        try (Harness h = Harness.start("modules.rpg.enabled", false, "modules.worldprotect.enabled", false)) {
            Player a = h.join("Alex", false);
            var eco = h.plugin.getEconomyService();
            h.run(a, "/job miner");
            // The block is set to stone first, so the miner has a block to be paid for; the
            // player's messages serve as the failure text for the break.
            h.server.getDefaultWorld().getBlockAt(40, -61, 40).setType(Material.STONE);
            double before = eco.getBalance(a);
            assertTrue(Actions.breakBlock(a, 40, -61, 40), Harness.shown(a));
            assertTrue(eco.getBalance(a) > before);
        }
    }
}
