/*
 * Holds one skyblock island's state (its id, owner, grid cell, home position, member and trusted
 * player sets, level and creation time) and answers access checks from that state. Members and
 * trusted players are kept in private sets exposed only as read-only views, so changes go through
 * the add and remove methods.
 */
package com.selmetix.skyblock;

import com.selmetix.util.AdminAccess;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class Island {

    private final UUID id;
    private UUID owner;
    private int gridX;
    private int gridZ;

    /**
     * The home is stored as raw coordinates and angles without a world; home(World) rebuilds a
     * Location in whichever world the caller supplies.
     */
    private double homeX;
    private double homeY;
    private double homeZ;
    private float homeYaw;
    private float homePitch;

    /**
     * The owner is held in its own field; isMember checks it before this set, and teamSize adds
     * one for the owner on top of this set's size.
     */
    private final Set<UUID> members = new HashSet<>();
    private final Set<UUID> trusted = new HashSet<>();

    private long level;
    private long createdAt;

    public Island(UUID id, UUID owner, int gridX, int gridZ) {
        this.id = id;
        this.owner = owner;
        this.gridX = gridX;
        this.gridZ = gridZ;
        this.createdAt = System.currentTimeMillis();
    }

    public UUID getId() { return id; }
    public UUID getOwner() { return owner; }
    public void setOwner(UUID owner) { this.owner = owner; }
    public int getGridX() { return gridX; }
    public int getGridZ() { return gridZ; }

    public long getLevel() { return level; }
    /**
     * Negative levels are clamped, so setLevel(-5) stores 0.
     */
    public void setLevel(long level) { this.level = Math.max(0, level); }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public Set<UUID> getMembers() { return Collections.unmodifiableSet(members); }
    public Set<UUID> getTrusted() { return Collections.unmodifiableSet(trusted); }

    /**
     * Null ids are ignored, so the sets never hold null and contains(null) is false.
     */
    public void addMember(UUID u) { if (u != null) members.add(u); }
    public void removeMember(UUID u) { members.remove(u); }

    public void addTrust(UUID u) { if (u != null) trusted.add(u); }
    public void removeTrust(UUID u) { trusted.remove(u); }

    public void setHome(Location loc) {
        // A null location leaves the previous home unchanged.
        if (loc == null) return;
        this.homeX = loc.getX();
        this.homeY = loc.getY();
        this.homeZ = loc.getZ();
        this.homeYaw = loc.getYaw();
        this.homePitch = loc.getPitch();
    }

    public void setHomeRaw(double x, double y, double z, float yaw, float pitch) {
        this.homeX = x;
        this.homeY = y;
        this.homeZ = z;
        this.homeYaw = yaw;
        this.homePitch = pitch;
    }

    public double getHomeX() { return homeX; }
    public double getHomeY() { return homeY; }
    public double getHomeZ() { return homeZ; }
    public float getHomeYaw() { return homeYaw; }
    public float getHomePitch() { return homePitch; }

    /**
     * Returns null when no world is given.
     */
    public Location home(World world) {
        if (world == null) return null;
        return new Location(world, homeX, homeY, homeZ, homeYaw, homePitch);
    }

    public boolean isOwner(UUID u) { return u != null && u.equals(owner); }
    public boolean isMember(UUID u) { return isOwner(u) || members.contains(u); }

    /**
     * Server admins may build anywhere; others need to be the owner, a member or trusted. canEnter
     * applies the same owner/member/trusted test by UUID, without the admin bypass.
     */
    public boolean canBuild(Player p) {
        if (p == null) return false;
        if (AdminAccess.isServerAdmin(p)) return true;
        UUID id = p.getUniqueId();
        return isMember(id) || trusted.contains(id);
    }

    public boolean canEnter(UUID u) {
        return isMember(u) || trusted.contains(u);
    }

    public String ownerName() {
        String n = Bukkit.getOfflinePlayer(owner).getName();
        // When the server has no name for the owner, the first eight characters of the UUID string
        // stand in.
        return n == null ? owner.toString().substring(0, 8) : n;
    }

    public int teamSize() {
        return 1 + members.size();
    }
}
