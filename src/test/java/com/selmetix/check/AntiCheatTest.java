/*
 * JUnit tests for the anti-cheat checks, each run on a fresh Harness server with only the named
 * checks enabled through only(). Each test joins players with ready(), places them at a known
 * spot, drives moves, hits and block actions through Actions, and then asserts on positions,
 * entity health, violation counts from PlayerData and alert text. A staff player joined with true
 * is the one whose shown messages carry the alerts. Tests share no state beyond these static
 * helpers.
 */
package com.selmetix.check;

import com.selmetix.Harness;
import com.selmetix.data.PlayerData;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import static org.junit.jupiter.api.Assertions.*;

/** Move, hit, place/break checks; VL decay and kick. */
class AntiCheatTest {

    /** Joins a player past the 3-second join grace, standing at (100.5, -60, 100.5). */
    static Player ready(Harness h, String name) {
        // False here, unlike the staff player "Alex" in the tests, whose shown messages carry the
        // alerts.
        Player p = h.join(name, false);
        // Backdates the join time by 5000 ms, so 5 s have passed and the 3 s grace is over.
        // Without this the first moves would fall inside the grace and no violation would be
        // recorded.
        h.plugin.getDataManager().get(p.getUniqueId()).setJoinTime(System.currentTimeMillis() - 5000);
        // A fixed start point, so a move to x 106.5 in the tests is a 6-block jump.
        p.teleport(new Location(h.server.getDefaultWorld(), 100.5, -60, 100.5));
        return p;
    }

    /**
     * Only these keys get an enabled flag from only(); a check left out keeps whatever the config
     * sets.
     */
    private static final String[] CHECKS = {"speed", "fly", "nofall", "timer", "reach", "killaura", "scaffold", "jesus",
            "inventory", "velocity", "noslow", "step", "criticals", "phase", "spider", "airjump", "vehiclefly", "fastbreak"};

    /** Settings with only the given movement/combat/block checks on (the shipped config turns all on), world protection off, plus extra pairs. */
    static Object[] only(String checks, Object... extra) {
        java.util.List<Object> out = new java.util.ArrayList<>(java.util.List.of("modules.worldprotect.enabled", false));
        // Padding both sides with spaces makes the match whole-word. For only("nofall fly"), "
        // nofall fly " contains " fly " but not " vehiclefly ", so vehiclefly stays off while fly
        // turns on.
        for (String c : CHECKS) { out.add("checks." + c + ".enabled"); out.add((" " + checks + " ").contains(" " + c + " ")); }
        // Extra key/value pairs go after the check flags, e.g. ("punishments.kick-vl", 4).
        out.addAll(java.util.List.of(extra));
        return out.toArray();
    }

    static PlayerData data(Harness h, Player p) { return h.plugin.getDataManager().get(p.getUniqueId()); }

    @Test
    void speedMoveFlaggedAlertedAndSetBack() throws Exception {
        try (Harness h = Harness.start(only("speed"))) {
            Player staff = h.join("Alex", true);
            Player b = ready(h, "Bob");
            // One 6-block move. The test expects a set-back to x 100.5 and an alert to the staff
            // player after one tick.
            Actions.move(b, 106.5, -60, 100.5, null);
            h.tick(1);
            assertEquals(100.5, b.getLocation().getX());
            assertTrue(Harness.shown(staff).contains("Bob failed Speed"));
        }
    }

    @Test
    void farHitCancelledNearHitLands() throws Exception {
        try (Harness h = Harness.start(only("reach"))) {
            World w = h.server.getDefaultWorld();
            Player b = ready(h, "Bob");
            // The zombie stands 6 blocks away and the skeleton 1 block away. The skeleton is
            // compared against the zombie's full health, which relies on both spawning with the
            // same health.
            LivingEntity far = (LivingEntity) w.spawnEntity(new Location(w, 100.5, -60, 106.5), EntityType.ZOMBIE);
            LivingEntity near = (LivingEntity) w.spawnEntity(new Location(w, 100.5, -60, 101.5), EntityType.SKELETON);
            double full = far.getHealth();
            Actions.hit(b, far);
            Actions.hit(b, near);
            assertEquals(full, far.getHealth());
            assertTrue(near.getHealth() < full);
            // Only the far hit counts, so Reach holds exactly 1.
            assertEquals(1, data(h, b).getViolations().get("Reach"));
        }
    }

    @Test
    void scaffoldRateAndFastBreakFlagged() throws Exception {
        try (Harness h = Harness.start(only("scaffold fastbreak"))) {
            Player staff = h.join("Alex", true);
            Player b = ready(h, "Bob");
            int placed = 0, broken = 0;
            for (int i = 0; i < 13; i++) {
                // Coordinates trace a 3 × 2 grid (x 99..101, z 102..103) over y -60 for i 0..5, y
                // -59 for i 6..11 and y -58 for i 12: 13 distinct spots. 12 placed means exactly
                // one placement was cancelled.
                if (Actions.place(b, 99 + i % 3, -60 + i / 6, 102 + (i / 3) % 2, Material.STONE)) placed++;
            }
            for (int i = 0; i < 9; i++) {
                // Breaks a 3 × 3 square (x 94..96, z 94..96) at y -61, one below where ready()
                // puts the player. 8 of 9 broken means one break was cancelled.
                if (Actions.breakBlock(b, 96 - i % 3, -61, 96 - i / 3)) broken++;
            }
            assertEquals(12, placed);
            assertEquals(8, broken);
            String alerts = Harness.shown(staff);
            assertTrue(alerts.contains("failed Scaffold") && alerts.contains("failed FastBreak"), alerts);
        }
    }

    @Test
    void vlDecaysAndKickTierKicks() throws Exception {
        try (Harness h = Harness.start(only("speed", "punishments.kick-vl", 4))) {
            Player b = ready(h, "Bob");
            // Two identical 6-block moves give 2 VL, as the next assertion checks.
            Actions.move(b, 106.5, -60, 100.5, null);
            Actions.move(b, 106.5, -60, 100.5, null);
            assertEquals(2, data(h, b).totalVl());
            // Twenty ticks of decay take the total from 2 to 1.
            h.tick(20);
            assertEquals(1, data(h, b).totalVl());
            // Up to three more flags bring the total to 4, the kick-vl. The loop stops early if
            // the player is already gone.
            for (int i = 0; i < 3 && b.isOnline(); i++) Actions.move(b, 106.5, -60, 100.5, null);
            // Still online right after reaching the kick level: the kick only happens on the next
            // tick.
            assertTrue(b.isOnline());
            h.tick(1);
            assertFalse(b.isOnline());
            assertTrue(Harness.shown(b).contains("detected cheating"));
        }
    }

    /** VehicleFlyCheck runs for riding players, whom shouldCheck refuses for the other checks. */
    @Test
    void vehicleFlyChecksRidingPlayer() throws Exception {
        try (Harness h = Harness.start(only("vehiclefly"))) {
            Player b = ready(h, "Bob");
            // The boat spawns at the player's spot, and the 3-block move is made while riding it.
            Entity boat = b.getWorld().spawnEntity(b.getLocation(), EntityType.BOAT);
            boat.addPassenger(b);
            Actions.move(b, 103.5, -60, 100.5, null);
            assertEquals(100.5, b.getLocation().getX());
            assertEquals(1, data(h, b).getViolations().get("VehicleFly"));
        }
    }

    /** The pickaxe exemption of FastBreak applies. */
    @Test
    void fastMiningWithPickaxeIsNotCancelled() throws Exception {
        try (Harness h = Harness.start(only("fastbreak"))) {
            World w = h.server.getDefaultWorld();
            Player b = ready(h, "Bob");
            // Four stone blocks in a row at the player's standing height.
            for (int x = 96; x <= 99; x++) w.getBlockAt(x, -60, 103).setType(Material.STONE);
            assertTrue(Actions.breakBlock(b, 96, -60, 103));
            // A second break right after the first is cancelled while the hand holds no pickaxe.
            assertFalse(Actions.breakBlock(b, 97, -60, 103));
            Actions.hold(b, Material.DIAMOND_PICKAXE, 1);
            assertTrue(Actions.breakBlock(b, 98, -60, 103));
            assertTrue(Actions.breakBlock(b, 99, -60, 103));
        }
    }

    /** A client claiming ground in mid-air after a fall is flagged by NoFall. */
    @Test
    void noFallGroundSpoofFlagged() throws Exception {
        try (Harness h = Harness.start(only("nofall fly"))) {
            Player b = ready(h, "Bob");
            // Ten blocks above the start and marked airborne, so the moves below count as a fall.
            b.teleport(new Location(b.getWorld(), 100.5, -50, 100.5));
            b.setOnGround(false);
            double y = -50;
            // y -= 0.5 yields the new value, so the moves go to -50.5, -51, … -53, ending with y
            // at -53.
            for (int i = 0; i < 6; i++) Actions.move(b, 100.5, y -= 0.5, 100.5, null);
            b.setOnGround(true);
            // Claims ground at -53.5, still well above the ground level of -60 that ready() used.
            Actions.move(b, 100.5, y - 0.5, 100.5, null);
            assertEquals(1, data(h, b).getViolations().get("NoFall"));
        }
    }

    /** Fall damage that another plug-in or a region cancelled stays cancelled, and NoFall flags nothing. */
    @Test
    void cancelledFallDamageStaysCancelled() throws Exception {
        try (Harness h = Harness.start(only("nofall"))) {
            Player b = ready(h, "Bob");
            // The event is cancelled before it is fired. Afterwards it must still be cancelled,
            // and the player must have no VL.
            EntityDamageEvent e = new EntityDamageEvent(b, EntityDamageEvent.DamageCause.FALL, 4);
            e.setCancelled(true);
            Bukkit.getPluginManager().callEvent(e);
            assertTrue(e.isCancelled());
            assertEquals(0, data(h, b).totalVl());
        }
    }
}
