/*
 * Represents one claimed plot with its world, grid coordinates, owner UUID, trusted UUIDs and the
 * amount paid. canBuild lets server admins, the owner and trusted players build, and key joins
 * world and coordinates into a lookup string.
 */
package com.selmetix.plot;

import com.selmetix.util.AdminAccess;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class Plot {
    private final String world;
    private final int x;
    private final int z;
    private UUID owner;
    private final Set<UUID> trusted = new HashSet<>();
    private double paidCost;

    public Plot(String world, int x, int z, UUID owner) {
        this.world = world; this.x = x; this.z = z; this.owner = owner;
    }

    public String getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public UUID getOwner() { return owner; }
    public void setOwner(UUID owner) { this.owner = owner; }
    /**
     * Callers get a read-only view, so trust can only change through addTrust and removeTrust.
     */
    public Set<UUID> getTrusted() { return Collections.unmodifiableSet(trusted); }
    public double getPaidCost() { return paidCost; }
    public void setPaidCost(double paidCost) { this.paidCost = paidCost; }

    public void addTrust(UUID id) { trusted.add(id); }
    public void removeTrust(UUID id) { trusted.remove(id); }

    /**
     * World "plots" with x 3 and z -2 gives "plots;3;-2".
     */
    public String key() { return world + ";" + x + ";" + z; }

    public boolean canBuild(Player p) {
        if (AdminAccess.isServerAdmin(p)) return true;
        UUID id = p.getUniqueId();
        return id.equals(owner) || trusted.contains(id);
    }

    public String ownerName() {
        String n = Bukkit.getOfflinePlayer(owner).getName();
        // When the server knows no name for the owner, the first 8 characters of the UUID string
        // are shown instead.
        return n == null ? owner.toString().substring(0, 8) : n;
    }
}
