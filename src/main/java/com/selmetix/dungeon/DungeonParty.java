/*
 * Matchmaking party that keeps members in join order along with a ready subset. The leader joins
 * as a member already marked ready. allReady needs at least one member, all of them in ready.
 */
package com.selmetix.dungeon;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** 副本匹配用小队。 */
public final class DungeonParty {
    public final UUID id = UUID.randomUUID();
    public UUID leader;
    public final Set<UUID> members = new LinkedHashSet<>();
    public final Set<UUID> ready = new LinkedHashSet<>();
    public String queuedDungeon;
    public long queueSince;

    public DungeonParty(UUID leader) {
        this.leader = leader;
        members.add(leader);
        ready.add(leader);
    }

    public boolean isLeader(UUID playerId) {
        return leader != null && leader.equals(playerId);
    }

    public boolean allReady() {
        return !members.isEmpty() && ready.containsAll(members);
    }

    public int size() {
        return members.size();
    }
}
