/*
 * Checks the moderation commands as an admin acting on a normal player: jailing with timed
 * release, muting, the chat filter, and the restart countdown. Timed sentences and chat rates use
 * real time, so the tests sleep and then advance ticks to let the checks run. Refused chat is
 * confirmed from what the other player did or did not receive.
 */
package com.selmetix.moderation;

import com.selmetix.Harness;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Jail, mute and chat filter, restart countdown. */
class ModerationTest {

    @Test
    void jailAndTimedRelease() throws Exception {
        try (Harness h = Harness.start()) {
            World w = h.server.getDefaultWorld();
            Player a = h.join("Alex", true);
            Player b = h.join("Bob", false);
            // Jailing before a jail location is set is refused, with a reply that points to
            // /setjail.
            assertTrue(h.run(a, "/jail Bob").contains("setjail"));
            a.teleport(new Location(w, 100.5, -60, 100.5));
            h.run(a, "/setjail");
            b.teleport(new Location(w, 30.5, -60, 30.5));
            // A 1-second sentence moves Bob from x 30 to the jail at x 100.
            assertTrue(h.run(a, "/jail Bob 1 grief").contains("已关押 Bob"));
            assertEquals(100, b.getLocation().getBlockX());
            // A jailed player cannot break blocks, so the grass under the jail stays.
            assertFalse(Actions.breakBlock(b, 100, -61, 100));
            assertEquals(Material.GRASS_BLOCK, w.getBlockAt(100, -61, 100).getType());
            // A second sentence given while Bob is jailed must keep x 30 as his return point.
            h.run(a, "/jail Bob 1 grief again");

            // Sleeping just over one second and then advancing 20 ticks lets the release run,
            // which sends Bob back to x 30.
            Thread.sleep(1100);
            h.tick(20);
            assertEquals(30, b.getLocation().getBlockX(), "a second sentence keeps the first return point");
            assertTrue(Harness.shown(b).contains("出狱"));

            h.run(a, "/jail Bob 1 grief");
            // Bob quits while a new sentence runs, so it runs out while he is offline.
            h.server.quit(b);
            Thread.sleep(1100);
            h.tick(20);
            b = h.join("Bob", false);
            // Eleven ticks after rejoining, the sentence that ran out has released him back to x
            // 30.
            h.tick(11);
            assertEquals(30, b.getLocation().getBlockX(), "a sentence that ran out offline frees him on his return");
        }
    }

    @Test
    void muteBlocksChat() throws Exception {
        try (Harness h = Harness.start()) {
            Player a = h.join("Alex", true);
            Player b = h.join("Bob", false);
            // Mutes Bob for 60.
            h.run(a, "/mute Bob 60");
            a.received().clear();
            // Muted chat is refused with a reply to Bob and never reaches Alex.
            assertTrue(h.run(b, "hello everyone").contains("禁言"));
            assertFalse(Harness.shown(a).contains("hello everyone"));
            // The mute also blocks private messages.
            assertTrue(h.run(b, "/msg Alex psst").contains("禁言期间无法私聊"));
            assertFalse(Harness.shown(a).contains("psst"));

            h.run(a, "/unmute Bob");
            h.run(b, "hello again");
            assertTrue(Harness.shown(a).contains("hello again"));
        }
    }

    @Test
    void chatFilterReplacesOrBlocksWordsAndLimitsRepeatsAndRate() throws Exception {
        // noob is a banned word, and the cooldown between messages is 300 ms.
        try (Harness h = Harness.start("modules.chatfilter.banned-words", List.of("noob"), "modules.chatfilter.cooldown-ms", 300)) {
            Player a = h.join("Alex", false);
            Player b = h.join("Bob", false);
            // Matching ignores case: NOOB is replaced with ***, and no form of the word reaches
            // Bob.
            h.run(a, "you NOOB");
            assertTrue(Harness.shown(b).contains("you ***") && !Harness.shown(b).toLowerCase().contains("noob"), Harness.shown(b));
            b.received().clear();
            // A second message sent inside the 300 ms cooldown is refused as too fast.
            assertTrue(h.run(a, "too fast").contains("说话太快"));
            Thread.sleep(350);
            // This line differs from the first only in case, and after the cooldown it is still
            // refused as a repeat within 5 seconds.
            assertTrue(h.run(a, "you noob").contains("重复"), "same text again within 5 s");
            Thread.sleep(350);
            // block-on-match is set on the live config with no reload, and the next matching
            // message is refused outright.
            h.plugin.getConfig().set("modules.chatfilter.block-on-match", true);
            assertTrue(h.run(a, "noob again").contains("违禁词"));
            // None of the refused messages reached Bob after his log was cleared.
            assertEquals("", Harness.shown(b), "nothing refused reached Bob");
        }
    }

    @Test
    void restartCountsDownAndCancelStopsIt() throws Exception {
        try (Harness h = Harness.start()) {
            Player a = h.join("Alex", true);
            Player b = h.join("Bob", false);
            // A 30-second restart is announced to every player.
            h.run(a, "/autorestart 30");
            assertTrue(Harness.shown(b).contains("30 秒后重启"));
            // Sixteen seconds of ticks bring the count to the 15-second notice.
            h.tick(20 * 16);
            assertTrue(Harness.shown(b).contains("还有 15 秒重启"), Harness.shown(b));
            // After the cancel, 40 more seconds pass with Bob still online and no further restart
            // notices.
            assertTrue(h.run(a, "/autorestart cancel").contains("已取消重启"));
            b.received().clear();
            h.tick(20 * 40);
            assertTrue(b.isOnline());
            assertFalse(Harness.shown(b).contains("重启"));
            // A non-admin cannot start a restart.
            assertTrue(h.run(b, "/autorestart 5").contains("没有权限"));
        }
    }
}
