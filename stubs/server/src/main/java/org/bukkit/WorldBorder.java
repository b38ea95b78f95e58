// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit;

/** Stand-in for the Bukkit API type of the same name: a world's border, whose size can move linearly over time. */
public class WorldBorder {
    /**
     * Damage amount and warning distance are only stored in this stub, so no entity is hurt or
     * warned, unlike Bukkit, where they act on entities near or beyond the border.
     */
    private static final double MAX = 5.9999968E7;
    private final World world;
    private double centerX, centerZ, fromSize = MAX, toSize = MAX, damageAmount = 0.2;
    private long startMillis, durationMillis;
    private int warningDistance = 5;

    WorldBorder(World world) { this.world = world; }

    public Location getCenter() { return new Location(world, centerX, 0, centerZ); }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public double getSize() {
        long elapsed = System.currentTimeMillis() - startMillis;
        if (durationMillis <= 0 || elapsed >= durationMillis) return toSize;
        return fromSize + (toSize - fromSize) * elapsed / durationMillis;
    }

    public void setSize(double newSize) { setSize(newSize, 0L); }

    /** Moves from the current size to newSize over the given seconds. */
    public void setSize(double newSize, long seconds) {
        fromSize = getSize();
        toSize = Math.min(MAX, Math.max(1.0, newSize));
        startMillis = System.currentTimeMillis();
        durationMillis = seconds * 1000L;
    }

    public void setDamageAmount(double damage) { damageAmount = damage; }

    public void setWarningDistance(int distance) { warningDistance = distance; }

    public void reset() {
        centerX = centerZ = 0;
        fromSize = toSize = MAX;
        durationMillis = 0;
        damageAmount = 0.2;
        warningDistance = 5;
    }
}
