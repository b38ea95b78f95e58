/*
 * Models a rectangular land claim in one named world over all heights, with an id, an owner, a
 * paid cost and per-player trust levels. The constructor sorts the corners, so containment,
 * overlap and area arithmetic can all assume min is at most max. Permission checks go through can,
 * which reads TrustLevel ordinals as a ladder and uses the trust map, owner and server-admin
 * status together.
 */
package com.selmetix.claim;

import com.selmetix.util.AdminAccess;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * One 2-D claim over all heights; corners may arrive in any order and are kept sorted, so min is
 * never above max.
 */
public final class Claim {
    private final int id;
    private final UUID owner;
    private final String worldName;
    private final int minX;
    private final int minZ;
    private final int maxX;
    private final int maxZ;
    /**
     * The only mutable scalar, set after construction through setPaidCost.
     */
    private double paidCost;
    /**
     * A player with no entry counts as NONE in can, so an explicit NONE entry behaves the same as
     * no entry.
     */
    private final Map<UUID, TrustLevel> trusts = new HashMap<>();

    public Claim(int id, UUID owner, String worldName, int x1, int z1, int x2, int z2) {
        this.id = id; this.owner = owner; this.worldName = worldName;
        // Example: corners (10, 5) and (-3, 8) give minX -3, maxX 10, minZ 5, maxZ 8.
        this.minX = Math.min(x1, x2); this.maxX = Math.max(x1, x2);
        this.minZ = Math.min(z1, z2); this.maxZ = Math.max(z1, z2);
    }

    public int getId() { return id; }
    public UUID getOwner() { return owner; }
    public String getWorldName() { return worldName; }
    public int getMinX() { return minX; }
    public int getMinZ() { return minZ; }
    public int getMaxX() { return maxX; }
    public int getMaxZ() { return maxZ; }
    public double getPaidCost() { return paidCost; }
    public void setPaidCost(double paidCost) { this.paidCost = paidCost; }
    /**
     * Read-only view; change trust through setTrust.
     */
    public Map<UUID, TrustLevel> getTrusts() { return Collections.unmodifiableMap(trusts); }
    public void setTrust(UUID id, TrustLevel level) { trusts.put(id, level); }

    public World world() { return Bukkit.getWorld(worldName); }

    /**
     * Bounds are inclusive, hence the +1 on each side; a one-block claim gives 1×1 = 1, and x
     * -3..10 by z 5..8 gives 14×4 = 56.
     */
    public int area() { return (maxX - minX + 1) * (maxZ - minZ + 1); }

    public boolean contains(Location loc) {
        // The world is matched by name, so a location with no world, or in any other world, is
        // never inside.
        if (loc == null || loc.getWorld() == null || !loc.getWorld().getName().equals(worldName)) return false;
        int x = loc.getBlockX();
        int z = loc.getBlockZ();
        // Block coordinates are used, so a fractional position such as x = -0.5 falls in block -1;
        // both edges are inside.
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    /**
     * Same world and the rectangles share at least one block; the given corners may be unsorted.
     */
    public boolean overlaps(String world, int x1, int z1, int x2, int z2) {
        if (!worldName.equals(world)) return false;
        // Two closed intervals intersect on each axis; touching edges count, so a claim on x 0..9
        // overlaps a request on x 9..20 at x = 9.
        return Math.min(x1, x2) <= maxX && Math.max(x1, x2) >= minX
                && Math.min(z1, z2) <= maxZ && Math.max(z1, z2) >= minZ;
    }

    /**
     * The owner and server admins hold every level; others need a trust entry at least as high.
     */
    public boolean can(Player p, TrustLevel need) {
        // A NONE requirement passes for anyone without a trust lookup.
        if (need == TrustLevel.NONE || p.getUniqueId().equals(owner) || AdminAccess.isServerAdmin(p)) return true;
        // Example: a CONTAINER entry (ordinal 2) meets ACCESS (1) or CONTAINER (2) but not BUILD
        // (3).
        return trusts.getOrDefault(p.getUniqueId(), TrustLevel.NONE).ordinal() >= need.ordinal();
    }

    public String ownerName() {
        String n = Bukkit.getOfflinePlayer(owner).getName();
        // When the server has no name for the owner, this falls back to the first 8 characters of
        // the UUID text, its first hex group.
        return n == null ? owner.toString().substring(0, 8) : n;
    }
}
