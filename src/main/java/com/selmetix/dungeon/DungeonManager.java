/*
 * Runs instanced dungeons: it loads dungeon type definitions from the cloud YAML store, fills in
 * any missing built-in defaults and writes the merged set back. Players form parties through
 * invites and ready flags. Every member's UUID maps to one shared party object, with the leader
 * holding control. start checks the party and either launches an instance at once through
 * beginInstance or, when all slots are taken, puts the leader in a first-in-first-out queue that
 * processQueue drains one party at a time. A running instance is driven by a once-per-second tick
 * and by mob-kill and death callbacks, which move through stages with advance. The run ends in
 * complete or fail, and both go through cleanup, which restores the players, deletes the world and
 * schedules the next queued start.
 */
package com.selmetix.dungeon;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Dungeon manager: world instances, parties, and a full ready/queue flow.
 *
 * Queue flow: a party leader starts a dungeon once all members are ready. If the server
 * is at instance capacity, the party is queued instead. When a slot frees up, the manager
 * starts the first queued party that is fully ready.
 */
public final class DungeonManager {

    /**
     * Source of the config, the cloud data store, the economy service and the logger, and the
     * owner of every scheduled task.
     */
    private final SelmeTix plugin;
    /**
     * Keyed by type id in insertion order: config entries first, then any defaults they lacked,
     * which is also the order saveTypes writes them. type() looks ids up in lower case.
     */
    private final Map<String, DungeonType> types = new LinkedHashMap<>();
    /**
     * Live instances by instance id, from the end of setup in beginInstance until cleanup. Its
     * size is what counts against maxInstances.
     */
    private final Map<String, DungeonInstance> instances = new ConcurrentHashMap<>();
    /**
     * Player UUID to instance id. Having an entry is what counts as "in a dungeon" for invite,
     * acceptInvite, start and beginInstance.
     */
    private final Map<UUID, String> playerInstance = new ConcurrentHashMap<>();
    /**
     * Holds an entry for every member, not only the leader, all pointing at the same party object,
     * so partyOf works for any member.
     */
    private final Map<UUID, DungeonParty> parties = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds until which a player may not start again. Only a successful clear sets
     * it. Entries are never removed, only compared against the current time.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Invitee to inviting leader. Each invitee holds at most one invite, so a newer invite
     * replaces an older one.
     */
    private final Map<UUID, UUID> pendingInvites = new ConcurrentHashMap<>();
    // Leaders of queued parties, in the order they joined the queue.
    private final List<UUID> queueLeaders = new ArrayList<>();

    /**
     * Loading types here also saves them straight back, so the stored YAML gains any missing
     * defaults on construction.
     */
    public DungeonManager(SelmeTix plugin) {
        this.plugin = plugin;
        loadTypes();
    }

    // ---- Config accessors ----
    public boolean enabled() { return plugin.moduleActive("dungeons"); }
    /**
     * Clamped to at least 1, so a zero or negative setting still allows one instance. The default
     * is 6.
     */
    public int maxInstances() { return Math.max(1, plugin.getConfig().getInt("modules.dungeons.max-instances", 6)); }
    public boolean protectBuild() { return plugin.getConfig().getBoolean("modules.dungeons.protect-build", true); }
    public boolean queueEnabled() { return plugin.getConfig().getBoolean("modules.dungeons.queue-enabled", true); }
    public boolean partyChatEnabled() { return plugin.getConfig().getBoolean("modules.dungeons.party-chat", true); }

    public Collection<DungeonType> types() { return types.values(); }
    /**
     * Lowercases with the root locale, so "Crypt" and "crypt" find the same entry. A null id
     * yields null rather than throwing.
     */
    public DungeonType type(String id) { return id == null ? null : types.get(id.toLowerCase(java.util.Locale.ROOT)); }

    /**
     * Two-step lookup: null when the player has no mapping, or when the mapped instance is no
     * longer registered.
     */
    public DungeonInstance instanceOf(Player p) {
        String id = playerInstance.get(p.getUniqueId());
        return id == null ? null : instances.get(id);
    }

    /**
     * Linear scan. Once cleanup has set an instance's world to null, that instance no longer
     * matches any world.
     */
    public DungeonInstance instanceByWorld(World world) {
        if (world == null) return null;
        for (DungeonInstance inst : instances.values()) {
            if (inst.world != null && inst.world.equals(world)) return inst;
        }
        return null;
    }

    public int activeInstances() { return instances.size(); }

    // ---- Config ----
    public void loadTypes() {
        // Clearing first makes a reload replace the old set instead of merging into it.
        types.clear();
        // With no cloud store, an empty YAML is read, so only the defaults load. saveTypes then
        // writes nothing.
        YamlConfiguration y = plugin.getCloudDataStore() != null
                ? plugin.getCloudDataStore().getYaml("dungeon_types") : new YamlConfiguration();
        ConfigurationSection root = y.getConfigurationSection("types");
        if (root != null) {
            for (String key : root.getKeys(false)) {
                ConfigurationSection s = root.getConfigurationSection(key);
                // Keys under "types" whose value is not a section are skipped.
                if (s == null) continue;
                DungeonType t = readType(key, s);
                types.put(t.id, t);
            }
        }
        // A default is added only when no config entry has its id, so a config entry overrides the
        // default of the same id. Removing a default from the config does not remove it here.
        for (DungeonType def : DungeonType.defaults()) {
            if (!types.containsKey(def.id)) types.put(def.id, def);
        }
        if (types.isEmpty()) for (DungeonType def : DungeonType.defaults()) types.put(def.id, def);
        // Writing back right after loading persists defaults and filled-in fallback values into
        // the store.
        saveTypes();
    }

    /**
     * Every missing key falls back. For example, a section with only a name reads as 1–4 players,
     * a 600 s limit, 3 lives, no fee, a 120 s cooldown, a reward of 100 money and 20 XP,
     * keep-inventory on and a 1.0 mob health multiplier.
     */
    private DungeonType readType(String key, ConfigurationSection s) {
        DungeonType t = new DungeonType(key);
        t.displayName = s.getString("name", key);
        t.description = s.getString("description", "");
        t.theme = s.getString("theme", "ruins");
        t.minPlayers = s.getInt("min-players", 1);
        t.maxPlayers = s.getInt("max-players", 4);
        t.timeLimitSec = s.getInt("time-limit", 600);
        t.lives = s.getInt("lives", 3);
        t.entryFee = s.getDouble("entry-fee", 0.0);
        t.cooldownSec = s.getInt("cooldown", 120);
        t.rewardMoney = s.getDouble("reward-money", 100);
        t.rewardXp = s.getInt("reward-xp", 20);
        t.rewardItems = s.getStringList("reward-items");
        t.keepInventory = s.getBoolean("keep-inventory", true);
        t.mobHealthMult = s.getDouble("mob-health-mult", 1.0);
        List<DungeonStage> stages = new ArrayList<>();
        // Stages are a YAML list of maps. Any list element that is not a map is skipped.
        List<?> rawStages = s.getList("stages");
        if (rawStages != null) {
            for (Object o : rawStages) {
                if (!(o instanceof Map)) continue;
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) o;
                // A missing kind becomes the text "null", which matches no branch below and so
                // produces a kill-mobs stage.
                String kind = String.valueOf(map.get("kind"));
                String title = map.get("title") == null ? "目标" : String.valueOf(map.get("title"));
                String mob = map.get("mob") == null ? "ZOMBIE" : String.valueOf(map.get("mob"));
                String boss = map.get("boss") == null ? "" : String.valueOf(map.get("boss"));
                int amount = 1;
                // Parsed from the value's string form, so "ten" or a decimal such as 2.5 (string
                // "2.5") fails to parse and leaves amount at 1.
                try { amount = Integer.parseInt(map.get("amount") == null ? "1" : String.valueOf(map.get("amount"))); }
                catch (Exception ignore) { }
                // Kinds match case-insensitively, and any unknown kind becomes KILL_MOBS. The boss
                // stage takes no amount.
                if ("KILL_BOSS".equalsIgnoreCase(kind)) stages.add(DungeonStage.killBoss(title, mob, boss));
                else if ("SURVIVE".equalsIgnoreCase(kind)) stages.add(DungeonStage.survive(title, mob, amount));
                else if ("CLEAR".equalsIgnoreCase(kind)) stages.add(DungeonStage.clear(title, mob, amount));
                else stages.add(DungeonStage.killMobs(title, mob, amount));
            }
        }
        // A type with no usable stages borrows the starter type's stage list, so it is not left
        // empty.
        if (stages.isEmpty()) stages.addAll(DungeonType.starter().stages);
        t.stages = stages;
        return t;
    }

    /**
     * Serialises each type with the same keys and defaults layout that readType reads, so a
     * save-then-load round trip keeps every field.
     */
    public void saveTypes() {
        YamlConfiguration y = new YamlConfiguration();
        for (DungeonType t : types.values()) {
            String p = "types." + t.id + ".";
            y.set(p + "name", t.displayName);
            y.set(p + "description", t.description);
            y.set(p + "theme", t.theme);
            y.set(p + "min-players", t.minPlayers);
            y.set(p + "max-players", t.maxPlayers);
            y.set(p + "time-limit", t.timeLimitSec);
            y.set(p + "lives", t.lives);
            y.set(p + "entry-fee", t.entryFee);
            y.set(p + "cooldown", t.cooldownSec);
            y.set(p + "reward-money", t.rewardMoney);
            y.set(p + "reward-xp", t.rewardXp);
            y.set(p + "reward-items", t.rewardItems);
            y.set(p + "keep-inventory", t.keepInventory);
            y.set(p + "mob-health-mult", t.mobHealthMult);
            List<Map<String, Object>> stages = new ArrayList<>();
            for (DungeonStage st : t.stages) {
                Map<String, Object> m = new LinkedHashMap<>();
                // Written as the enum name. readType matches KILL_BOSS, SURVIVE and CLEAR by name,
                // and KILL_MOBS comes back through the fallback branch, so it still round-trips.
                m.put("kind", st.kind.name());
                m.put("title", st.title);
                m.put("mob", st.mobType);
                m.put("boss", st.bossName);
                m.put("amount", st.amount);
                stages.add(m);
            }
            y.set(p + "stages", stages);
        }
        // Without a cloud store the built YAML is discarded.
        if (plugin.getCloudDataStore() != null) plugin.getCloudDataStore().putYaml("dungeon_types", y);
    }

    // ---- Party ----
    public DungeonParty partyOf(UUID id) {
        return parties.get(id);
    }

    /**
     * Lazily creates a one-person party led by the player, which lets solo players use ready and
     * start without inviting anyone.
     */
    public DungeonParty ensureParty(Player p) {
        DungeonParty existing = parties.get(p.getUniqueId());
        if (existing != null) return existing;
        DungeonParty party = new DungeonParty(p.getUniqueId());
        parties.put(p.getUniqueId(), party);
        return party;
    }

    /**
     * Checks run in order: self-invite, leadership, the 8-member cap, the target being inside a
     * dungeon, and the target already being in another multi-member party.
     */
    public void invite(Player leader, Player target) {
        if (leader.getUniqueId().equals(target.getUniqueId())) {
            MessageUtil.send(leader, "&c不能邀请自己。");
            return;
        }
        DungeonParty party = ensureParty(leader);
        if (!party.isLeader(leader.getUniqueId())) {
            MessageUtil.send(leader, "&c只有队长可以邀请。");
            return;
        }
        // The cap is checked again in acceptInvite, because the party can fill up between invite
        // and accept.
        if (party.members.size() >= 8) {
            MessageUtil.send(leader, "&c队伍已满。");
            return;
        }
        if (playerInstance.containsKey(target.getUniqueId())) {
            MessageUtil.send(leader, "&c对方正在副本中。");
            return;
        }
        DungeonParty other = parties.get(target.getUniqueId());
        // A target alone in their own one-person party can still be invited. acceptInvite drops
        // that party first.
        if (other != null && other != party && other.size() > 1) {
            MessageUtil.send(leader, "&c对方已在其他队伍。");
            return;
        }
        // Only records the invite. Membership changes happen in acceptInvite.
        pendingInvites.put(target.getUniqueId(), leader.getUniqueId());
        MessageUtil.send(leader, "&a已邀请 &f" + target.getName() + " &7· 等待对方接受");
        MessageUtil.send(target, "&a" + leader.getName() + " &e邀请你加入副本队伍");
        MessageUtil.send(target, "&7输入 &a/dungeon accept &7接受 · &c/dungeon deny &7拒绝");
    }

    public void acceptInvite(Player p) {
        // The invite is consumed before the checks below, so any rejection means the player needs
        // a new invite.
        UUID leaderId = pendingInvites.remove(p.getUniqueId());
        if (leaderId == null) {
            MessageUtil.send(p, "&c没有待处理的邀请。");
            return;
        }
        Player leader = Bukkit.getPlayer(leaderId);
        if (leader == null) {
            MessageUtil.send(p, "&c队长已离线。");
            return;
        }
        if (playerInstance.containsKey(p.getUniqueId())) {
            MessageUtil.send(p, "&c你正在副本中，无法加入队伍。");
            return;
        }
        // Silently leaves any current party first. That also cancels the old party's queue entry
        // and, if the player led it, hands leadership on.
        leaveParty(p, false);
        // If the leader has left their party since inviting, ensureParty gives them a fresh solo
        // party to join.
        DungeonParty party = ensureParty(leader);
        if (party.members.size() >= 8) {
            MessageUtil.send(p, "&c队伍已满。");
            return;
        }
        party.members.add(p.getUniqueId());
        // The newcomer starts unready, so the party must ready up again before start or an
        // automatic queued start.
        party.ready.remove(p.getUniqueId());
        // Maps the newcomer to the shared party object so partyOf resolves for them too.
        parties.put(p.getUniqueId(), party);
        MessageUtil.send(p, "&a已加入 &f" + leader.getName() + " &a的队伍。输入 &e/dungeon ready");
        MessageUtil.send(leader, "&a" + p.getName() + " 加入了队伍。");
        for (UUID id : party.members) {
            Player m = Bukkit.getPlayer(id);
            if (m != null && !m.equals(p) && !m.equals(leader)) MessageUtil.send(m, "&7" + p.getName() + " 加入队伍。");
        }
    }

    public void denyInvite(Player p) {
        UUID leaderId = pendingInvites.remove(p.getUniqueId());
        if (leaderId == null) {
            MessageUtil.send(p, "&c没有待处理的邀请。");
            return;
        }
        MessageUtil.send(p, "&e已拒绝邀请。");
        Player leader = Bukkit.getPlayer(leaderId);
        if (leader != null) MessageUtil.send(leader, "&c" + p.getName() + " 拒绝了邀请。");
    }

    public void leaveParty(Player p) {
        leaveParty(p, true);
    }

    /**
     * announce only controls the messages to the leaving player. The promotion message to a new
     * leader is always sent.
     */
    private void leaveParty(Player p, boolean announce) {
        pendingInvites.remove(p.getUniqueId());
        DungeonParty party = parties.remove(p.getUniqueId());
        if (party == null) return;
        // Done before any leadership change: queueLeaders is keyed by the current leader's UUID,
        // and after a promotion the old entry could no longer be removed. Any member leaving takes
        // the whole party out of the queue.
        cancelQueue(party);
        party.members.remove(p.getUniqueId());
        party.ready.remove(p.getUniqueId());
        if (party.isLeader(p.getUniqueId())) {
            // A leader who was the last member simply drops the party, since no map entry points
            // at it any more.
            if (party.members.isEmpty()) {
                if (announce) MessageUtil.send(p, "&e已解散副本队伍。");
                return;
            }
            // The new leader is whichever member the members collection yields first.
            UUID next = party.members.iterator().next();
            party.leader = next;
            Player np = Bukkit.getPlayer(next);
            if (np != null) MessageUtil.send(np, "&e原队长离开，你成为新队长。");
        }
        if (announce) MessageUtil.send(p, "&e已离开副本队伍。");
    }

    /** Mark this player as ready; if the whole party is ready and queued, try to start the queued dungeon. */
    public void ready(Player p) {
        // Works without a prior invite by creating a solo party, so a lone player can ready and
        // then start.
        DungeonParty party = ensureParty(p);
        party.ready.add(p.getUniqueId());
        MessageUtil.send(p, "&a已就绪。");
        for (UUID id : party.members) {
            Player m = Bukkit.getPlayer(id);
            if (m != null) MessageUtil.send(m, "&7" + p.getName() + " 已就绪 &f(" + party.ready.size() + "/" + party.members.size() + ")");
        }
        // Only a queued party starts automatically here. An unqueued party still needs the leader
        // to call start.
        if (party.allReady() && party.queuedDungeon != null) {
            tryStartQueued(party);
        }
    }

    public void unready(Player p) {
        DungeonParty party = partyOf(p.getUniqueId());
        if (party == null) {
            MessageUtil.send(p, "&c你不在队伍中。");
            return;
        }
        // Does not cancel the queue. processQueue just passes over the party until everyone is
        // ready again.
        party.ready.remove(p.getUniqueId());
        MessageUtil.send(p, "&e已取消就绪。");
    }

    // ---- Party chat ----
    public void partyChat(Player p, String message) {
        // Returns silently when party chat is disabled in config.
        if (!partyChatEnabled()) return;
        DungeonParty party = partyOf(p.getUniqueId());
        // A party of one is rejected along with no party, since nobody else would receive the
        // line.
        if (party == null || party.size() < 2) {
            MessageUtil.send(p, "&c你需要在队伍里才能使用队伍聊天。");
            return;
        }
        String line = "&d[队] &f" + p.getName() + "&7: &f" + message;
        for (UUID id : party.members) {
            Player m = Bukkit.getPlayer(id);
            if (m != null) MessageUtil.send(m, line);
        }
    }

    // ---- Start / queue ----
    /**
     * Try to start a dungeon for this party. If the server is at capacity, the party
     * is queued instead. Returns null when started or queued, "" when the module is
     * disabled, otherwise an error message.
     */
    public String start(Player starter, String dungeonId) {
        // The empty string marks "module disabled", as distinct from null for started or queued
        // and a non-empty error message.
        if (!enabled()) return "";
        DungeonType type = type(dungeonId);
        if (type == null) return "副本不存在，可用 /dungeon list 查看";
        // Checks run in order: in a dungeon, leadership, everyone ready, then the type's min and
        // max size. The first failure is the one reported.
        if (playerInstance.containsKey(starter.getUniqueId())) return "你已在副本中";
        DungeonParty party = ensureParty(starter);
        if (!party.isLeader(starter.getUniqueId())) return "只有队长可以开始副本";
        if (!party.allReady()) return "队伍尚未全部就绪，请成员输入 /dungeon ready";
        if (party.members.size() < type.minPlayers) return "人数不足（最少 " + type.minPlayers + "）";
        if (party.members.size() > type.maxPlayers) return "人数过多（最多 " + type.maxPlayers + "）";

        // Capacity is the live instance count against the config limit, read fresh on each call.
        if (instances.size() >= maxInstances()) {
            if (queueEnabled()) {
                // Returns null just like a real start, so callers cannot tell the two apart.
                // enqueue tells the members their queue position itself.
                enqueue(party, type.id);
                return null; // queued successfully
            }
            return "服务器实例已满，请稍后再试";
        }
        return beginInstance(party, type);
    }

    private void enqueue(DungeonParty party, String dungeonId) {
        // Removing before re-adding means a party that queues again goes to the back: with queue
        // [A, B], A starting again gives [B, A] and position #2.
        cancelQueue(party);
        party.queuedDungeon = dungeonId;
        // The queued dungeon is kept on the party, and the queue list itself holds only leader
        // UUIDs.
        party.queueSince = System.currentTimeMillis();
        if (!queueLeaders.contains(party.leader)) queueLeaders.add(party.leader);
        // Positions shown to players are 1-based.
        int pos = queueLeaders.indexOf(party.leader) + 1;
        for (UUID id : party.members) {
            Player m = Bukkit.getPlayer(id);
            if (m != null) MessageUtil.send(m, "&e实例已满，已加入排队 &f#" + pos + " &7· 副本 &e" + dungeonId + " &7· 保持 ready 即可自动进入");
        }
    }

    private void cancelQueue(DungeonParty party) {
        // Null-safe. Removing a leader who is not queued does nothing.
        if (party == null) return;
        party.queuedDungeon = null;
        party.queueSince = 0L;
        queueLeaders.remove(party.leader);
    }

    /**
     * Called from ready once the whole party is ready. It does not check party size against the
     * type, unlike processQueue.
     */
    private void tryStartQueued(DungeonParty party) {
        if (party.queuedDungeon == null) return;
        // With no free slot it returns quietly, and the party stays queued for processQueue.
        if (instances.size() >= maxInstances()) return;
        DungeonType type = type(party.queuedDungeon);
        if (type == null) {
            cancelQueue(party);
            return;
        }
        String err = beginInstance(party, type);
        // A failure before beginInstance's cancelQueue, such as a member on cooldown or short of
        // money, leaves the party queued to retry later. A world-creation failure happens after
        // it, so that party is dequeued.
        if (err != null) {
            for (UUID id : party.members) {
                Player m = Bukkit.getPlayer(id);
                if (m != null) MessageUtil.send(m, "&c排队开本失败：" + err);
            }
        }
    }

    /** Starts the first fully ready queued party if an instance slot is free. */
    public void processQueue() {
        // Besides direct calls, cleanup schedules this 40 ticks after each instance ends.
        if (!queueEnabled() || queueLeaders.isEmpty()) return;
        if (instances.size() >= maxInstances()) return;
        java.util.Iterator<UUID> it = queueLeaders.iterator();
        while (it.hasNext()) {
            UUID leaderId = it.next();
            DungeonParty party = parties.get(leaderId);
            // Prunes stale entries: a leader with no party, a party no longer queued, or a UUID
            // that is no longer that party's leader.
            if (party == null || party.queuedDungeon == null || !party.isLeader(leaderId)) {
                it.remove();
                continue;
            }
            // Unready parties keep their place, but later parties that are ready can start ahead
            // of them.
            if (!party.allReady()) continue; // wait for ready
            DungeonType type = type(party.queuedDungeon);
            if (type == null) {
                it.remove();
                party.queuedDungeon = null;
                continue;
            }
            // A party whose size is now outside the type's range stays queued and is skipped for
            // this pass.
            if (party.members.size() < type.minPlayers || party.members.size() > type.maxPlayers) continue;
            // Removed from the queue before starting, and queuedDungeon is cleared below, so a
            // failed beginInstance does not requeue the party.
            it.remove();
            // Auto-start from queue.
            String dungeonId = party.queuedDungeon;
            party.queuedDungeon = null;
            for (UUID id : party.members) {
                Player m = Bukkit.getPlayer(id);
                if (m != null) {
                    // Title timings are in ticks: 5 fade-in, 30 stay, 5 fade-out.
                    m.sendTitle(MessageUtil.color("&a排队成功"), MessageUtil.color("&e即将进入副本"), 5, 30, 5);
                    MessageUtil.send(m, "&a排队轮到你们了，正在进入 &e" + dungeonId);
                }
            }
            String err = beginInstance(party, type);
            if (err != null) {
                for (UUID id : party.members) {
                    Player m = Bukkit.getPlayer(id);
                    if (m != null) MessageUtil.send(m, "&c" + err);
                }
            }
            // At most one party starts per call. The next gets its chance after another instance
            // is cleaned up.
            break; // start one party per call
        }
    }

    /**
     * Validates every member before any side effect. It returns null on success or an error
     * string, and only money and the world are touched after validation passes.
     */
    private String beginInstance(DungeonParty party, DungeonType type) {
        List<Player> online = new ArrayList<>();
        for (UUID id : party.members) {
            Player m = Bukkit.getPlayer(id);
            // One offline member aborts the whole start.
            if (m == null) return "有队员不在线";
            if (playerInstance.containsKey(id)) return m.getName() + " 已在其他副本";
            Long cd = cooldowns.get(id);
            // Admins skip the cooldown. The seconds shown truncate, so 15,500 ms remaining shows
            // as 15s.
            if (cd != null && cd > System.currentTimeMillis() && !m.hasPermission("selmetix.admin")) {
                long sec = (cd - System.currentTimeMillis()) / 1000;
                return m.getName() + " 冷却中（" + sec + "s）";
            }
            online.add(m);
        }
        // A fee applies only when it is positive and an economy service exists. Otherwise entry is
        // free.
        if (type.entryFee > 0 && plugin.getEconomyService() != null) {
            for (Player m : online) {
                // Everyone is checked before anyone is charged, so one member who cannot pay means
                // no one pays.
                if (!plugin.getEconomyService().has(m, type.entryFee)) {
                    return m.getName() + " 金币不足（需要 " + type.entryFee + "）";
                }
            }
            for (Player m : online) plugin.getEconomyService().withdraw(m, type.entryFee);
        }

        // Dequeued only now, once the start is committed past every member check.
        cancelQueue(party);
        // The world name uses the type id plus the current millis modulo 100000, so a clock ending
        // in 23456 gives "gac_d_<id>_23456".
        String worldName = "gac_d_" + type.id + "_" + (System.currentTimeMillis() % 100000);
        World world = DungeonInstance.createVoidWorld(worldName);
        if (world == null) {
            // Fees were already taken above, so a failed world creation refunds every member.
            refundFee(online, type.entryFee);
            return "创建副本世界失败";
        }
        DungeonInstance inst = new DungeonInstance(worldName, type);
        inst.world = world;
        inst.startedAt = System.currentTimeMillis();
        // The time limit becomes an absolute deadline, so 600 s gives startedAt + 600,000 ms.
        inst.endsAt = inst.startedAt + type.timeLimitSec * 1000L;
        inst.stageIndex = 0;
        inst.progress = 0;
        // The arena is built before spawnPoint is read for the teleports below.
        inst.buildArena(plugin);

        BossBar bar = Bukkit.createBossBar(MessageUtil.color("&6" + type.displayName), BarColor.YELLOW, BarStyle.SEGMENTED_10);
        inst.bar = bar;

        Location spawn = inst.spawnPoint();
        for (Player m : online) {
            inst.players.add(m.getUniqueId());
            // The location is cloned and the game mode saved per player so restorePlayer can send
            // them back where and how they were.
            inst.returnLoc.put(m.getUniqueId(), m.getLocation().clone());
            inst.returnMode.put(m.getUniqueId(), m.getGameMode());
            inst.livesLeft.put(m.getUniqueId(), type.lives);
            playerInstance.put(m.getUniqueId(), inst.instanceId);
            bar.addPlayer(m);
            // Everyone enters in survival, whatever mode they came in with.
            m.setGameMode(org.bukkit.GameMode.SURVIVAL);
            m.teleport(spawn);
            MessageUtil.send(m, "&6[副本] &a进入 &e" + type.displayName + " &7· 限时 " + type.timeLimitSec + "s · 命数 " + type.lives
                    + (type.entryFee > 0 ? " · 入场费 " + type.entryFee : ""));
            if (type.description != null && !type.description.isBlank()) {
                MessageUtil.send(m, "&7" + type.description);
            }
        }
        // Registered only after all players are added, so the instance counts toward capacity only
        // from here.
        instances.put(inst.instanceId, inst);

        // The first stage starts before the repeating task is scheduled.
        beginStage(inst);
        // Runs tick once per second (20 ticks) after a one-second delay. SURVIVE progress
        // therefore counts seconds.
        inst.taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin,
                () -> tick(inst), 20L, 20L);
        // Only the leader stays ready afterwards, so other members must ready again before the
        // next run.
        party.ready.clear(); // reset ready flags after starting
        party.ready.add(party.leader);
        return null;
    }

    private void refundFee(List<Player> players, double fee) {
        // Does nothing for a zero fee or when no economy service exists, matching the charging
        // condition in beginInstance.
        if (fee <= 0 || plugin.getEconomyService() == null) return;
        for (Player m : players) plugin.getEconomyService().deposit(m, fee);
    }

    // ---- Stage flow ----
    private void beginStage(DungeonInstance inst) {
        // currentStage returning null means the index is past the last stage, which counts as a
        // clear.
        DungeonStage st = inst.currentStage();
        if (st == null) {
            complete(inst, true);
            return;
        }
        // Progress and the survive counter are per stage, so they reset at every stage start.
        inst.progress = 0;
        inst.surviveTick = 0;
        // The stage number shown is 1-based, for example "1/3" for the first of three.
        inst.title("&e阶段 " + (inst.stageIndex + 1) + "/" + inst.type.stages.size(), st.title);
        inst.broadcast("&6[副本] &f目标：&e" + st.title);
        // All four stage kinds spawn their mobs at stage start.
        if (st.kind == DungeonStage.Kind.KILL_MOBS || st.kind == DungeonStage.Kind.KILL_BOSS
                || st.kind == DungeonStage.Kind.CLEAR || st.kind == DungeonStage.Kind.SURVIVE) {
            inst.spawnStageMobs(plugin);
        }
        inst.updateBar();
    }

    private void tick(DungeonInstance inst) {
        // ending guards against work after complete or fail, since the task may still fire once
        // before it is cancelled.
        if (inst.ending) return;
        // The deadline is checked before stage progress, so in the same second a timeout wins over
        // finishing a stage.
        if (System.currentTimeMillis() > inst.endsAt) { fail(inst, "时间耗尽"); return; }
        DungeonStage st = inst.currentStage();

        // SURVIVE: each tick adds a second of progress, and every 12th tick adds a wave. With
        // amount 60, waves come at 12, 24, 36, 48 and 60 s, and at 60 the stage advances, which
        // clears the last wave.
        if (st != null && st.kind == DungeonStage.Kind.SURVIVE) {
            inst.progress += 1;
            inst.surviveTick++;
            if (inst.surviveTick % 12 == 0) inst.spawnSurviveWave();
            if (inst.progress >= st.amount) advance(inst);
        }

        // CLEAR: completes once all spawned mobs are dead.
        if (st != null && st.kind == DungeonStage.Kind.CLEAR) {
            // Catches spawned mobs that are gone without a kill event. The non-empty check stops a
            // stage with an empty spawn list from passing here.
            if (inst.countAliveSpawned() <= 0 && !inst.spawned.isEmpty()) {
                inst.progress = st.amount;
                advance(inst);
            }
        }

        // Only players who are online and inside the instance world count. anyActive further
        // requires that they are not eliminated.
        boolean anyActive = false;
        boolean anyOnline = false;
        for (UUID id : inst.players) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && inst.world != null && p.getWorld().equals(inst.world)) {
                anyOnline = true;
                if (!inst.eliminated.contains(id)) anyActive = true;
            }
        }
        // Everyone offline or elsewhere fails as "left". Everyone present but eliminated fails as
        // "wiped out".
        if (!anyOnline) { fail(inst, "全员离开"); return; }
        if (!anyActive) { fail(inst, "全军覆没"); return; }
        inst.updateBar();
        if (st != null) {
            // Remaining seconds are floored and clamped at 0 for the action bar.
            long left = Math.max(0, (inst.endsAt - System.currentTimeMillis()) / 1000);
            inst.actionBar("&6" + st.title + " &7" + inst.progress + "/" + st.amount + " &8| &f" + left + "s");
        }
    }

    /**
     * Called with the killed entity's id, type name and custom name. The entity is removed from
     * the spawned set whatever the stage kind.
     */
    public void onMobKill(DungeonInstance inst, UUID entityId, String entityType, String customName) {
        if (inst.ending) return;
        DungeonStage st = inst.currentStage();
        if (st == null) return;
        inst.spawned.remove(entityId);
        if (st.kind == DungeonStage.Kind.KILL_MOBS) {
            // An empty mob type counts any kill. Otherwise the entity type name must match
            // case-insensitively.
            if (st.mobType.isEmpty() || st.mobType.equalsIgnoreCase(entityType)) {
                inst.progress++;
                inst.updateBar();
                if (inst.progress >= st.amount) advance(inst);
                // At most 24 spawn at once, so a larger amount gets a fresh batch once all are dead.
                else if (inst.countAliveSpawned() <= 0) inst.spawnStageMobs(plugin);
            }
        } else if (st.kind == DungeonStage.Kind.KILL_BOSS) {
            // Three ways to win a boss stage: the tracked boss id, a custom name containing the
            // boss name, or any custom-named mob of the stage's type.
            boolean isBoss = entityId.equals(inst.bossId);
            // Colour codes are translated and then each § with its following character is
            // stripped, so "&cKing" and "§cKing" both compare as "King".
            String plain = MessageUtil.color(st.bossName).replaceAll("§.", "");
            String cn = customName == null ? "" : customName.replaceAll("§.", "");
            // A stage counts as won by the tracked boss id, a name containing the (non-blank) boss
            // name, or any named mob of the stage's mob type.
            if (isBoss || (!plain.isEmpty() && cn.contains(plain)) || (st.mobType.equalsIgnoreCase(entityType) && customName != null && !customName.isBlank())) {
                // Progress jumps to the target so the bar shows the stage as full.
                inst.progress = st.amount;
                advance(inst);
            }
        } else if (st.kind == DungeonStage.Kind.CLEAR) {
            // Advance once no spawned mobs remain alive; otherwise just refresh the bar.
            if (inst.countAliveSpawned() <= 0) {
                inst.progress = st.amount;
                advance(inst);
            } else {
                inst.updateBar();
            }
        }
    }

    /**
     * Deaths outside a dungeon are ignored.
     */
    public void onPlayerDeath(Player p) {
        DungeonInstance inst = instanceOf(p);
        if (inst == null) return;
        // Decrements stored lives. A missing entry counts as 1, so it drops straight to 0. With 3
        // lives the deaths leave 2, then 1, and the third eliminates the player.
        int lives = inst.livesLeft.compute(p.getUniqueId(), (k, v) -> (v == null ? 1 : v) - 1);
        if (lives <= 0) {
            inst.eliminated.add(p.getUniqueId());
            MessageUtil.send(p, "&c命数已用尽，进入观战。通关或失败后自动送回。");
            inst.broadcast("&c" + p.getName() + " 已被淘汰。");
            // Switch to spectator shortly after the death screen.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Re-checked after the 2-tick delay, because the player may have quit or the
                // instance may have ended in between.
                if (p.isOnline() && instances.containsKey(inst.instanceId)) {
                    // Forces the respawn through the Spigot API. Any error is ignored, and the
                    // teleport still runs.
                    try { p.spigot().respawn(); } catch (Throwable ignore) { }
                    p.setGameMode(org.bukkit.GameMode.SPECTATOR);
                    Location sp = inst.spawnPoint();
                    if (sp != null) p.teleport(sp);
                }
            }, 2L);
        } else {
            MessageUtil.send(p, "&e剩余命数：&c" + lives);
            // A surviving player is respawned, moved to the current spawn point and set back to
            // survival.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (p.isOnline() && instances.containsKey(inst.instanceId)) {
                    try { p.spigot().respawn(); } catch (Throwable ignore) { }
                    Location sp = inst.spawnPoint();
                    if (sp != null) p.teleport(sp);
                    p.setGameMode(org.bukkit.GameMode.SURVIVAL);
                }
            }, 2L);
        }
    }

    private void advance(DungeonInstance inst) {
        // The finished stage's mobs are cleared before the index moves, so leftovers don't count
        // toward the next stage.
        inst.clearMobs();
        inst.stageIndex++;
        if (inst.stageIndex >= inst.type.stages.size()) {
            complete(inst, true);
        } else {
            inst.broadcast("&a阶段完成！下一阶段准备…");
            // Stores the current spawn point as the checkpoint before the next stage begins.
            inst.checkpoint = inst.spawnPoint();
            beginStage(inst);
        }
    }

    private void complete(DungeonInstance inst, boolean success) {
        // The shared ending flag makes complete and fail mutually exclusive: whichever runs first
        // wins, and later calls do nothing.
        if (inst.ending) return;
        inst.ending = true;
        if (success) {
            inst.title("&a通关！", inst.type.displayName);
            inst.broadcast("&a恭喜通关 &e" + inst.type.displayName + "&a！");
            inst.giveRewards(plugin);
            // Cooldown is now + cooldownSec × 1000 (120 s gives 120,000 ms). Only non-eliminated
            // players receive it.
            long cd = System.currentTimeMillis() + inst.type.cooldownSec * 1000L;
            for (UUID id : inst.players) if (!inst.eliminated.contains(id)) cooldowns.put(id, cd);
        }
        cleanup(inst);
    }

    private void fail(DungeonInstance inst, String reason) {
        // A failure grants no rewards and sets no cooldowns.
        if (inst.ending) return;
        inst.ending = true;
        inst.title("&c失败", reason);
        inst.broadcast("&c副本失败：" + reason);
        cleanup(inst);
    }

    public void leave(Player p) {
        // Voluntary exit. If this was the last player, the instance fails.
        removePlayer(p, true);
    }

    public void abort(DungeonInstance inst, String reason) {
        // A null reason falls back to the default forced-end message.
        fail(inst, reason == null ? "管理员强制结束" : reason);
    }

    private void removePlayer(Player p, boolean announce) {
        DungeonInstance inst = instanceOf(p);
        if (inst == null) return;
        // The player is untracked before being restored, so later ticks no longer see them.
        inst.players.remove(p.getUniqueId());
        inst.eliminated.remove(p.getUniqueId());
        playerInstance.remove(p.getUniqueId());
        if (inst.bar != null) inst.bar.removePlayer(p);
        inst.restorePlayer(p);
        if (announce) MessageUtil.send(p, "&e已离开副本。");
        // The last player leaving fails the instance. ending is checked so an instance already
        // shutting down is not failed twice.
        if (inst.players.isEmpty() && !inst.ending) {
            fail(inst, "全员离开");
        }
    }

    private void cleanup(DungeonInstance inst) {
        // The repeating tick is cancelled first so it cannot run against a half-dismantled
        // instance.
        if (inst.taskId >= 0) Bukkit.getScheduler().cancelTask(inst.taskId);
        inst.clearMobs();
        // Copy ids to avoid ConcurrentModification.
        List<UUID> copy = new ArrayList<>(inst.players);
        // Online members get their bar removed and are restored. Offline members are only
        // unmapped, so they are not tied to the dead instance when they return.
        for (UUID id : copy) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                if (inst.bar != null) inst.bar.removePlayer(p);
                inst.restorePlayer(p);
            }
            playerInstance.remove(id);
        }
        inst.players.clear();
        if (inst.bar != null) inst.bar.removeAll();
        // Removing the entry frees a capacity slot before processQueue runs.
        instances.remove(inst.instanceId);
        // Unload and delete the instance world.
        World w = inst.world;
        // Nulling the world makes instanceByWorld and stuck treat the instance as gone.
        inst.world = null;
        if (w != null) {
            java.io.File folder = w.getWorldFolder();
            // The world is unloaded without saving. The folder is taken before the unload and
            // deleted off the main thread 40 ticks (2s) later, or at once while the plug-in is
            // disabling, when no task may be scheduled.
            Bukkit.unloadWorld(w, false);
            if (plugin.isEnabled()) Bukkit.getScheduler().runTaskLaterAsynchronously(plugin,
                    () -> DungeonInstance.deleteWorldFolder(folder), 40L);
            else DungeonInstance.deleteWorldFolder(folder);
        }
        // One log line per cleaned instance, naming its id.
        plugin.getLogger().info("Dungeon cleaned: " + inst.instanceId);
        // After one instance ends, pull the next queued party.
        if (plugin.isEnabled()) Bukkit.getScheduler().runTaskLater(plugin, this::processQueue, 40L);
    }

    public void shutdown() {
        // Iterates over a copy, because fail → cleanup removes entries from instances while the
        // loop runs.
        for (DungeonInstance inst : new ArrayList<>(instances.values())) {
            fail(inst, "服务器关闭");
        }
        // Queue order is dropped on shutdown, but parties and ready flags are kept.
        queueLeaders.clear();
    }

    // ---- Commands helpers (GM / player) ----
    public void stuck(Player p) {
        // Sends a player back to the current spawn point. A null world means the instance is
        // already being cleaned up.
        DungeonInstance inst = instanceOf(p);
        if (inst == null || inst.world == null) {
            MessageUtil.send(p, "&c你不在副本中。");
            return;
        }
        // Eliminated players, who are spectating, cannot use it.
        if (inst.eliminated.contains(p.getUniqueId())) {
            MessageUtil.send(p, "&c你已被淘汰，无法回到战斗点。");
            return;
        }
        Location sp = inst.spawnPoint();
        if (sp != null) p.teleport(sp);
        MessageUtil.send(p, "&a已传送回检查点。");
    }

    /**
     * Instance status takes priority. Party status shows only when the player is not in a dungeon.
     */
    public void showStatus(Player p) {
        DungeonInstance inst = instanceOf(p);
        if (inst != null) {
            DungeonStage st = inst.currentStage();
            long left = Math.max(0, (inst.endsAt - System.currentTimeMillis()) / 1000);
            MessageUtil.send(p, "&6===== 副本状态 =====");
            MessageUtil.send(p, "&e" + inst.type.displayName + " &7阶段 " + (inst.stageIndex + 1) + "/" + inst.type.stages.size());
            if (st != null) MessageUtil.send(p, "&7目标：&f" + st.title + " &7(" + inst.progress + "/" + st.amount + ")");
            // A player with no lives entry is shown as having 0.
            MessageUtil.send(p, "&7剩余时间：&f" + left + "s &7· 命数：&c" + inst.livesLeft.getOrDefault(p.getUniqueId(), 0));
            return;
        }
        DungeonParty party = partyOf(p.getUniqueId());
        MessageUtil.send(p, "&6===== 队伍状态 =====");
        if (party == null) {
            MessageUtil.send(p, "&7暂无队伍。&e/dungeon invite <玩家>");
            return;
        }
        MessageUtil.send(p, "&7队长：&f" + nameOf(party.leader) + " &7人数：&f" + party.size() + " &7就绪：&f" + party.ready.size() + "/" + party.size());
        if (party.queuedDungeon != null) {
            // Queue position is the leader's index in queueLeaders, shown 1-based.
            MessageUtil.send(p, "&e排队中：&f" + party.queuedDungeon + " &7位置 #" + (queueLeaders.indexOf(party.leader) + 1));
        }
        for (UUID id : party.members) {
            boolean rd = party.ready.contains(id);
            MessageUtil.send(p, (rd ? "&a● " : "&c○ ") + nameOf(id));
        }
    }

    /**
     * Lists a type's limits, rewards and numbered stages, or sends an error for an unknown id.
     */
    public void showInfo(Player p, String dungeonId) {
        DungeonType t = type(dungeonId);
        if (t == null) {
            MessageUtil.send(p, "&c副本不存在。");
            return;
        }
        MessageUtil.send(p, "&6===== " + t.displayName + " &7(" + t.id + ") =====");
        if (t.description != null && !t.description.isBlank()) MessageUtil.send(p, "&7" + t.description);
        MessageUtil.send(p, "&7人数 &f" + t.minPlayers + "-" + t.maxPlayers + " &7· 限时 &f" + t.timeLimitSec + "s &7· 命数 &c" + t.lives);
        MessageUtil.send(p, "&7入场 &e" + t.entryFee + " &7· 冷却 &f" + t.cooldownSec + "s &7· 奖励 &a" + t.rewardMoney + " &7/ &b" + t.rewardXp + "XP");
        // Stages are numbered from 1 in list order.
        int i = 1;
        for (DungeonStage st : t.stages) {
            MessageUtil.send(p, "&e" + (i++) + ". &f" + st.title + " &8[" + st.kind.name() + "]");
        }
    }

    /**
     * Falls back to the first 8 characters of the UUID string when no name is known, e.g.
     * "123e4567-e89b-…" becomes "123e4567".
     */
    private static String nameOf(UUID id) {
        String n = Bukkit.getOfflinePlayer(id).getName();
        return n == null ? id.toString().substring(0, 8) : n;
    }
}
