/*
 * Keeps one player's mutable state for the checks that read it: a violation level per check name
 * with add, decay and total operations, plus counters, streaks, buffers, timestamps, angles and
 * locations. Apart from the violation methods and joinedRecently, each method only reads, writes
 * or increments its own field. Callers must therefore read, compare and reset every windowed
 * counter and its window-start timestamp themselves. Times are System.currentTimeMillis
 * milliseconds. The class does no locking, and getViolations hands out the map itself.
 */
package com.selmetix.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public final class PlayerData {
    private final UUID uuid;
    /**
     * Violation level per check name. A check with no entry reads as zero through getVl, and decay
     * keeps entries at zero rather than removing them.
     */
    private final Map<String, Integer> violations = new HashMap<>();
    /**
     * Both locations start null until a setter runs, so readers must handle null; lastVelocity, by
     * contrast, starts as a zero vector.
     */
    private Location lastLocation;
    private org.bukkit.Location setbackLocation;
    private org.bukkit.util.Vector lastVelocity = new org.bukkit.util.Vector();
    /**
     * Timestamps with an initialiser take the clock at construction, so their windows start when
     * the object is built. lastAttackTime, velocityTakenAt, lastBreakTime and
     * multiTargetWindowStart have none and start at 0.
     */
    private long lastMoveTime = System.currentTimeMillis();
    private long joinTime = System.currentTimeMillis();
    private int airTicks;
    private int groundTicks;
    private boolean onGround;
    private boolean exempt;
    private boolean alertsDisabled;

    private boolean inventoryOpen;

    // Timer / CPS state
    private int movePackets;
    /**
     * Paired with movePackets. The counter only grows through incrementMovePackets, and nothing
     * here resets it or moves this start, so callers must do both through the setters.
     */
    private long timerWindowStart = System.currentTimeMillis();
    private long lastAttackTime;
    /**
     * Same pattern as the move counter: incrementCps grows it, and a caller resets it together
     * with cpsWindowStart.
     */
    private int cpsCounter;
    private long cpsWindowStart = System.currentTimeMillis();
    private float lastYaw;
    private float lastPitch;
    private double fallDistanceServer;
    private boolean expectingFallDamage;

    // Velocity / knockback tracking
    private double pendingVelocityH;      // expected horizontal displacement after velocity packet
    private double velocityMovedH;        // actual horizontal moved since velocity
    private int velocityTicksLeft;        // ticks remaining to evaluate velocity
    private long velocityTakenAt;

    private int groundCritStreak;
    /**
     * Null until the first setLastAttackTarget call.
     */
    private java.util.UUID lastAttackTarget;
    private int multiTargetHits;
    private long multiTargetWindowStart;
    /**
     * Grown by incrementPlaceCount and reset by callers together with placeWindowStart.
     */
    private int placeCount;
    private long placeWindowStart = System.currentTimeMillis();

    private float lastAttackYaw;
    private float lastAttackPitch;
    private boolean fallDamageTaken;
    private int ascendStreak;
    private int glideStreak;
    private int airJumpCount;
    private int jesusBuffer;
    private int phaseBuffer;

    // Break speed / nuker
    private long lastBreakTime;
    /**
     * Counted against breakWindowStart; callers update and reset both through the setters.
     */
    private int breakCount;
    private long breakWindowStart = System.currentTimeMillis();


    /**
     * Only the UUID is fixed; every other field starts at its initialiser or the Java default (0,
     * false, null).
     */
    public PlayerData(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Returns 0 for a check that was never recorded. Check names are case-sensitive map keys.
     */
    public int getVl(String check) {
        return violations.getOrDefault(check, 0);
    }

    /**
     * Reads the current level, adds amount, stores the sum and returns it. For example, a check at
     * 3 with amount 2 is stored and returned as 5. A first call simply creates the entry.
     */
    public int addVl(String check, int amount) {
        int next = getVl(check) + amount;
        violations.put(check, next);
        return next;
    }

    /**
     * Lowers every recorded check by amount, flooring at zero, and ignores zero or negative
     * amounts. For example, levels 5 and 1 with amount 2 become 3 and 0.
     */
    public void decay(int amount) {
        if (amount <= 0) return;
        violations.replaceAll((k, v) -> Math.max(0, v - amount));
    }

    /**
     * Sums all recorded levels and gives 0 when nothing has been recorded.
     */
    public int totalVl() {
        return violations.values().stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * Returns the live map, not a copy, so changes made through it show up in getVl, decay and
     * totalVl.
     */
    public Map<String, Integer> getViolations() {
        return violations;
    }

    public Location getLastLocation() { return lastLocation; }
    public void setLastLocation(Location lastLocation) { this.lastLocation = lastLocation; }
    public org.bukkit.Location getSetbackLocation() { return setbackLocation; }
    public void setSetbackLocation(org.bukkit.Location l) { this.setbackLocation = l; }
    public org.bukkit.util.Vector getLastVelocity() { return lastVelocity; }
    public void setLastVelocity(org.bukkit.util.Vector v) { this.lastVelocity = v; }
    public long getLastMoveTime() { return lastMoveTime; }
    public void setLastMoveTime(long lastMoveTime) { this.lastMoveTime = lastMoveTime; }
    public long getJoinTime() { return joinTime; }
    public void setJoinTime(long joinTime) { this.joinTime = joinTime; }
    public int getAirTicks() { return airTicks; }
    public void setAirTicks(int airTicks) { this.airTicks = airTicks; }
    public int getGroundTicks() { return groundTicks; }
    public void setGroundTicks(int groundTicks) { this.groundTicks = groundTicks; }
    public boolean isOnGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isExempt() { return exempt; }
    public void setExempt(boolean exempt) { this.exempt = exempt; }
    public boolean isAlertsDisabled() { return alertsDisabled; }
    public void setAlertsDisabled(boolean alertsDisabled) { this.alertsDisabled = alertsDisabled; }

    public boolean isInventoryOpen() { return inventoryOpen; }
    public void setInventoryOpen(boolean inventoryOpen) { this.inventoryOpen = inventoryOpen; }

    public int getMovePackets() { return movePackets; }
    public void setMovePackets(int movePackets) { this.movePackets = movePackets; }
    public void incrementMovePackets() { this.movePackets++; }
    public long getTimerWindowStart() { return timerWindowStart; }
    public void setTimerWindowStart(long timerWindowStart) { this.timerWindowStart = timerWindowStart; }
    public long getLastAttackTime() { return lastAttackTime; }
    public void setLastAttackTime(long lastAttackTime) { this.lastAttackTime = lastAttackTime; }
    public int getCpsCounter() { return cpsCounter; }
    public void setCpsCounter(int cpsCounter) { this.cpsCounter = cpsCounter; }
    public void incrementCps() { this.cpsCounter++; }
    public long getCpsWindowStart() { return cpsWindowStart; }
    public void setCpsWindowStart(long cpsWindowStart) { this.cpsWindowStart = cpsWindowStart; }
    public float getLastYaw() { return lastYaw; }
    public void setLastYaw(float lastYaw) { this.lastYaw = lastYaw; }
    public float getLastPitch() { return lastPitch; }
    public void setLastPitch(float lastPitch) { this.lastPitch = lastPitch; }
    public double getFallDistanceServer() { return fallDistanceServer; }
    public void setFallDistanceServer(double fallDistanceServer) { this.fallDistanceServer = fallDistanceServer; }
    public boolean isExpectingFallDamage() { return expectingFallDamage; }
    public void setExpectingFallDamage(boolean expectingFallDamage) { this.expectingFallDamage = expectingFallDamage; }

    /**
     * True while fewer than ms milliseconds have passed since joinTime. For example, joined at
     * 10000 and now 12000 with ms 3000 gives 2000 < 3000, so true. Calling setJoinTime restarts
     * this window.
     */
    public boolean joinedRecently(long ms) {
        return System.currentTimeMillis() - joinTime < ms;
    }

    public double getPendingVelocityH() { return pendingVelocityH; }
    public void setPendingVelocityH(double v) { this.pendingVelocityH = v; }
    public double getVelocityMovedH() { return velocityMovedH; }
    public void setVelocityMovedH(double v) { this.velocityMovedH = v; }
    public int getVelocityTicksLeft() { return velocityTicksLeft; }
    public void setVelocityTicksLeft(int v) { this.velocityTicksLeft = v; }
    public long getVelocityTakenAt() { return velocityTakenAt; }
    public void setVelocityTakenAt(long v) { this.velocityTakenAt = v; }

    public int getGroundCritStreak() { return groundCritStreak; }
    public void setGroundCritStreak(int v) { this.groundCritStreak = v; }
    public java.util.UUID getLastAttackTarget() { return lastAttackTarget; }
    public void setLastAttackTarget(java.util.UUID v) { this.lastAttackTarget = v; }
    public int getMultiTargetHits() { return multiTargetHits; }
    public void setMultiTargetHits(int v) { this.multiTargetHits = v; }
    public long getMultiTargetWindowStart() { return multiTargetWindowStart; }
    public void setMultiTargetWindowStart(long v) { this.multiTargetWindowStart = v; }
    public int getPlaceCount() { return placeCount; }
    public void setPlaceCount(int v) { this.placeCount = v; }
    public void incrementPlaceCount() { this.placeCount++; }
    public long getPlaceWindowStart() { return placeWindowStart; }
    public void setPlaceWindowStart(long v) { this.placeWindowStart = v; }

    public float getLastAttackYaw() { return lastAttackYaw; }
    public void setLastAttackYaw(float v) { this.lastAttackYaw = v; }
    public float getLastAttackPitch() { return lastAttackPitch; }
    public void setLastAttackPitch(float v) { this.lastAttackPitch = v; }
    public boolean isFallDamageTaken() { return fallDamageTaken; }
    public void setFallDamageTaken(boolean v) { this.fallDamageTaken = v; }
    public int getAscendStreak() { return ascendStreak; }
    public void setAscendStreak(int v) { this.ascendStreak = v; }
    public int getGlideStreak() { return glideStreak; }
    public void setGlideStreak(int v) { this.glideStreak = v; }
    public int getAirJumpCount() { return airJumpCount; }
    public void setAirJumpCount(int v) { this.airJumpCount = v; }
    public int getJesusBuffer() { return jesusBuffer; }
    public void setJesusBuffer(int v) { this.jesusBuffer = v; }
    public int getPhaseBuffer() { return phaseBuffer; }
    public void setPhaseBuffer(int v) { this.phaseBuffer = v; }

    public long getLastBreakTime() { return lastBreakTime; }
    public void setLastBreakTime(long v) { this.lastBreakTime = v; }
    public int getBreakCount() { return breakCount; }
    public void setBreakCount(int v) { this.breakCount = v; }
    public long getBreakWindowStart() { return breakWindowStart; }
    public void setBreakWindowStart(long v) { this.breakWindowStart = v; }
}
