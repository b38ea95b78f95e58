/*
 * Manages land claims for players. Claims are held in memory by id and persisted, together with
 * per-player bonus blocks and accrued play time, into the "claims" YAML of the cloud data store.
 * The constructor loads stored state and starts a repeating task that credits each online player
 * with one minute of play and then saves. Two-corner selection (setCorner), a square around the
 * player (claimAround) and the automatic chest claim all end in createClaim. createClaim checks
 * limits, claim blocks, balance and overlap before it charges and stores. abandon removes a claim
 * and refunds part of its recorded cost; creation, abandonment and each accrual tick call save,
 * which also asks the portal bridge to sync.
 */
package com.selmetix.claim;

import com.selmetix.SelmeTix;
import com.selmetix.compat.VersionApi;
import com.selmetix.economy.EconomyService;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class ClaimManager {
    private final SelmeTix plugin;
    /**
     * Claims keyed by their id; lookups by location or owner scan all values linearly.
     */
    private final Map<Integer, Claim> claims = new ConcurrentHashMap<>();
    /**
     * Extra claim blocks per player, added on top of the start amount and hourly blocks in
     * accruedBlocks.
     */
    private final Map<UUID, Integer> bonusBlocks = new ConcurrentHashMap<>();
    /** 玩家累计在线时长（毫秒），用于发放圈地方块 */
    private final Map<UUID, Long> playAccruedMs = new ConcurrentHashMap<>();
    /**
     * First corner chosen by each player, kept until a claim from it succeeds or clearCorner is
     * called.
     */
    private final java.util.Map<UUID, Location> cornerA = new ConcurrentHashMap<>();
    /**
     * Next id to hand out; load raises it above every stored id, and createClaim increments it
     * only after all checks and the withdrawal pass.
     */
    private int nextId = 1;

    public ClaimManager(SelmeTix plugin) {
        this.plugin = plugin;
        load();
        // Runs every 1200 ticks, with the first run after 1200 ticks; at 20 ticks per second that
        // is one minute, matching the 60,000 ms that accrueTask adds.
        Bukkit.getScheduler().runTaskTimer(plugin, this::accrueTask, 20L * 60, 20L * 60);
    }

    public boolean enabled() {
        return plugin.moduleActive("landclaim");
    }

    public Material claimTool() {
        return material("modules.landclaim.tool", Material.GOLDEN_SHOVEL);
    }

    public Material inspectTool() {
        return material("modules.landclaim.inspect-tool", Material.STICK);
    }

    /**
     * Reads a material name from config and upper-cases it, so "golden_shovel" works too; any name
     * that Material.valueOf rejects falls back to the default.
     */
    private Material material(String path, Material def) {
        String name = plugin.getConfig().getString(path, def.name());
        try {
            return Material.valueOf(name.toUpperCase());
        } catch (Exception ex) {
            return def;
        }
    }


    public void load() {
        claims.clear();
        bonusBlocks.clear();
        playAccruedMs.clear();
        // Without a cloud data store an empty config is used, so all maps end up cleared and
        // nextId becomes 1.
        YamlConfiguration cfg = plugin.getCloudDataStore() != null ? plugin.getCloudDataStore().getYaml("claims") : new YamlConfiguration();
        nextId = cfg.getInt("next-id", 1);
        org.bukkit.configuration.ConfigurationSection sec = cfg.getConfigurationSection("claims");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                org.bukkit.configuration.ConfigurationSection c = sec.getConfigurationSection(key);
                if (c == null) continue;
                try {
                    int id = Integer.parseInt(key);
                    UUID owner = UUID.fromString(c.getString("owner"));
                    Claim claim = new Claim(id, owner, c.getString("world"), c.getInt("min-x"), c.getInt("min-z"),
                            c.getInt("max-x"), c.getInt("max-z"));
                    claim.setPaidCost(c.getDouble("paid-cost", 0));
                    org.bukkit.configuration.ConfigurationSection trusts = c.getConfigurationSection("trusts");
                    if (trusts != null) {
                        for (String u : trusts.getKeys(false)) {
                            claim.setTrust(UUID.fromString(u), TrustLevel.from(trusts.getString(u)));
                        }
                    }
                    claims.put(id, claim);
                    // Keeps nextId past the highest loaded id even if the stored next-id is stale;
                    // for example, next-id 3 with a claim keyed 7 gives 8.
                    nextId = Math.max(nextId, id + 1);
                } catch (Exception ignored) {}
            }
        }
        org.bukkit.configuration.ConfigurationSection bb = cfg.getConfigurationSection("bonus-blocks");
        if (bb != null) {
            for (String u : bb.getKeys(false)) {
                try { bonusBlocks.put(UUID.fromString(u), bb.getInt(u)); } catch (Exception ignored) {}
            }
        }
        org.bukkit.configuration.ConfigurationSection pm = cfg.getConfigurationSection("play-ms");
        if (pm != null) {
            for (String u : pm.getKeys(false)) {
                try { playAccruedMs.put(UUID.fromString(u), pm.getLong(u)); } catch (Exception ignored) {}
            }
        }
    }

    public void save() {
        // Builds a fresh config from the full in-memory state each time, so any entry removed from
        // the maps disappears from storage on the next save.
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.set("next-id", nextId);
        for (Claim claim : claims.values()) {
            String base = "claims." + claim.getId();
            cfg.set(base + ".owner", claim.getOwner().toString());
            cfg.set(base + ".world", claim.getWorldName());
            cfg.set(base + ".min-x", claim.getMinX());
            cfg.set(base + ".max-x", claim.getMaxX());
            cfg.set(base + ".min-z", claim.getMinZ());
            cfg.set(base + ".max-z", claim.getMaxZ());
            cfg.set(base + ".paid-cost", claim.getPaidCost());
            for (java.util.Map.Entry<UUID, TrustLevel> e : claim.getTrusts().entrySet()) {
                cfg.set(base + ".trusts." + e.getKey(), e.getValue().name());
            }
        }
        for (java.util.Map.Entry<UUID, Integer> e : bonusBlocks.entrySet()) {
            cfg.set("bonus-blocks." + e.getKey(), e.getValue());
        }
        for (java.util.Map.Entry<UUID, Long> e : playAccruedMs.entrySet()) {
            cfg.set("play-ms." + e.getKey(), e.getValue());
        }
        if (plugin.getCloudDataStore() != null) plugin.getCloudDataStore().putYaml("claims", cfg);
        if (plugin.getClaimPortalBridge() != null) plugin.getClaimPortalBridge().requestSyncSoon();
    }

    /**
     * Returns the first claim whose bounds contain the location, in map iteration order, or null
     * when none does or loc is null.
     */
    public Claim getClaimAt(Location loc) {
        if (loc == null) return null;
        for (Claim c : claims.values()) {
            if (c.contains(loc)) return c;
        }
        return null;
    }

    public Collection<Claim> all() {
        return claims.values();
    }

    public List<Claim> claimsOf(UUID owner) {
        List<Claim> list = new ArrayList<>();
        for (Claim c : claims.values()) {
            if (c.getOwner().equals(owner)) list.add(c);
        }
        return list;
    }

    public int usedBlocks(UUID owner) {
        int sum = 0;
        for (Claim c : claimsOf(owner)) sum += c.area();
        return sum;
    }

    /**
     * Only whole hours count: 150 minutes is 9,000,000 ms, which gives 2 hours, so with the
     * defaults this is 200 + 2 × 100 = 400 plus any bonus.
     */
    public int accruedBlocks(UUID owner) {
        int base = plugin.getConfig().getInt("modules.landclaim.claim-blocks-start", 200);
        int perHour = plugin.getConfig().getInt("modules.landclaim.claim-blocks-per-hour", 100);
        long ms = playAccruedMs.getOrDefault(owner, 0L);
        int hours = (int) (ms / 3_600_000L);
        return base + hours * perHour + bonusBlocks.getOrDefault(owner, 0);
    }

    public int remainingBlocks(UUID owner) {
        // Clamped at zero, so using more than was accrued shows 0 rather than a negative number.
        return Math.max(0, accruedBlocks(owner) - usedBlocks(owner));
    }

    private void accrueTask() {
        // While the module is inactive no time accrues and nothing is saved.
        if (!enabled()) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            playAccruedMs.merge(p.getUniqueId(), 60_000L, Long::sum);
        }
        save();
    }

    public String setCorner1(Player player, Location loc) {
        cornerA.put(player.getUniqueId(), loc.clone());
        // Null signals "first corner stored" to setCorner's callers.
        return null;
    }

    public String setCorner2(Player player, Location loc) {
        Location a = cornerA.get(player.getUniqueId());
        if (a == null || a.getWorld() == null) return "NO_POS1";
        // A second corner in another world is rejected, and the first corner is kept.
        if (!a.getWorld().equals(loc.getWorld())) return "两个角必须在同一世界";
        String err = createClaim(player, a, loc);
        // The first corner is dropped only on success; after an error the player can retry with a
        // new second corner.
        if (err == null) cornerA.remove(player.getUniqueId());
        return err;
    }

    /**
     * 第一次选角 1，第二次选角 2 后立即创建。
     * @return 错误文案；null 表示已选定第一角，空串表示已创建（或模块未启用）
     */
    public String setCorner(Player player, Location loc) {
        UUID id = player.getUniqueId();
        Location a = cornerA.get(id);
        // A point in a different world from the stored corner replaces it as the new first corner
        // instead of producing an error.
        if (a == null || a.getWorld() == null || !a.getWorld().equals(loc.getWorld())) {
            return setCorner1(player, loc);
        }
        String err = setCorner2(player, loc);
        // Success maps to "" so callers can tell it apart from the null that means "first corner
        // stored".
        if (err == null) return "";
        if ("NO_POS1".equals(err)) return setCorner1(player, loc);
        return err;
    }

    public boolean hasPendingCorner(UUID id) {
        return cornerA.containsKey(id);
    }

    public void clearCorner(UUID id) {
        cornerA.remove(id);
    }

    /** 以玩家当前位置为中心的正方形圈地，半径 1 ～ command-max-radius */
    public String claimAround(Player player, int radius) {
        if (!enabled()) return "";
        if (radius < 1) return "半径至少为 1";
        int maxR = plugin.getConfig().getInt("modules.landclaim.command-max-radius", 64);
        if (radius > maxR) return "半径不能超过 " + maxR;
        Location c = player.getLocation();
        if (c.getWorld() == null) return "无效位置";
        int x = c.getBlockX();
        int z = c.getBlockZ();
        // The side is 2r + 1 blocks: radius 5 gives 11 × 11 = 121, while radius 4 gives 81, which
        // is below the default min-area of 100.
        Location a = new Location(c.getWorld(), x - radius, c.getY(), z - radius);
        Location b = new Location(c.getWorld(), x + radius, c.getY(), z + radius);
        return createClaim(player, a, b);
    }

    /** 预览圈地费用（不创建） */
    public String previewCost(Player player, int radius) {
        if (radius < 1) return "半径至少为 1";
        int side = radius * 2 + 1;
        int area = side * side;
        boolean payMode = plugin.getConfig().getBoolean("modules.landclaim.economy-enabled", true);
        double pricePer = plugin.getConfig().getDouble("modules.landclaim.price-per-block", 10.0);
        // A negative price counts as 0; for example, radius 5 at 10.0 per block costs 121 × 10 =
        // 1210.
        double cost = payMode ? area * Math.max(0, pricePer) : 0;
        EconomyService eco = plugin.getEconomyService();
        String money = eco != null ? eco.format(cost) : String.valueOf(cost);
        String bal = eco != null ? eco.format(eco.getBalance(player)) : "?";
        return "半径 " + radius + " → " + side + "×" + side + "（" + area + " 格），费用 " + money
                + "，当前余额 " + bal;
    }

    public String createClaim(Player player, Location a, Location b) {
        if (!enabled()) return "";
        if (a.getWorld() == null || b.getWorld() == null || !a.getWorld().equals(b.getWorld())) {
            return "两个角必须在同一世界";
        }
        int maxClaims = plugin.getConfig().getInt("modules.landclaim.max-claims", 5);
        // Admins bypass the claim-count limit but not the area limits below.
        if (claimsOf(player.getUniqueId()).size() >= maxClaims
                && !AdminAccess.isServerAdmin(player)) return "已达最多领地数 " + maxClaims;
        int x1 = a.getBlockX();
        int z1 = a.getBlockZ();
        int x2 = b.getBlockX();
        int z2 = b.getBlockZ();
        // Corners are inclusive, so (0,0) to (9,9) gives 10 × 10 = 100 blocks, whichever order the
        // corners come in.
        int area = (Math.abs(x1 - x2) + 1) * (Math.abs(z1 - z2) + 1);
        int minArea = plugin.getConfig().getInt("modules.landclaim.min-area", 100);
        int maxArea = plugin.getConfig().getInt("modules.landclaim.max-area", 10000);
        if (area < minArea) return "面积过小（最少 " + minArea + " 格）";
        if (area > maxArea) return "面积过大（最多 " + maxArea + " 格）";

        boolean admin = AdminAccess.isServerAdmin(player);
        boolean payMode = plugin.getConfig().getBoolean("modules.landclaim.economy-enabled", true);
        boolean useBlocks = plugin.getConfig().getBoolean("modules.landclaim.use-claim-blocks", false);
        double pricePer = plugin.getConfig().getDouble("modules.landclaim.price-per-block", 10.0);
        double cost = payMode ? area * Math.max(0, pricePer) : 0;

        // The claim-block check only applies when use-claim-blocks is on; it can coexist with
        // money charging.
        if (!admin && useBlocks && area > remainingBlocks(player.getUniqueId())) {
            return "圈地方块不足，需要 " + area + "，剩余 " + remainingBlocks(player.getUniqueId());
        }
        EconomyService eco = plugin.getEconomyService();
        // Balance is checked before the overlap scan, but money is withdrawn only after it, so a
        // rejected overlap never charges the player.
        if (!admin && payMode && cost > 0 && eco != null && !eco.has(player, cost)) {
            return "余额不足：圈地 " + area + " 格需 " + eco.format(cost)
                    + "（当前 " + eco.format(eco.getBalance(player)) + "）";
        }
        String world = a.getWorld().getName();
        for (Claim c : claims.values()) {
            // The overlap scan covers every claim, including the player's own, so claims cannot
            // nest or touch the same blocks.
            if (c.overlaps(world, x1, z1, x2, z2)) {
                return "与领地 #" + c.getId() + "（" + c.ownerName() + "）重叠";
            }
        }
        // Each guard here matches the one used for the balance check; a failed withdrawal stops
        // creation before an id is used.
        if (!admin && payMode && cost > 0 && eco != null && !eco.withdraw(player, cost)) {
            return "扣款失败，请稍后再试";
        }
        Claim claim = new Claim(nextId++, player.getUniqueId(), world, x1, z1, x2, z2);
        // Admin claims record 0, so abandoning them never refunds.
        claim.setPaidCost(admin ? 0 : cost);
        claims.put(claim.getId(), claim);
        save();
        if (plugin.getConfig().getBoolean("modules.landclaim.show-boundaries", true)) {
            showBoundary(player, claim);
        }
        if (!admin && payMode && cost > 0 && eco != null) {
            MessageUtil.send(player, "&a已扣费 &f" + eco.format(cost) + " &a（" + area + " 格 × " + eco.format(pricePer) + "/格）");
        }
        return null;
    }

    /** 在箱子位置自动圈一小块地（玩家已有领地或箱子已在领地内时跳过） */
    public String autoChestClaim(Player player, Location chest) {
        if (!enabled() || !plugin.getConfig().getBoolean("modules.landclaim.auto-chest-claim", true)) {
            return "skip";
        }
        // Only a player with no claims at all gets an automatic chest claim; "skip" tells the
        // caller nothing was attempted.
        if (!claimsOf(player.getUniqueId()).isEmpty()) return "skip";
        if (getClaimAt(chest) != null) return "skip";
        // A 10 × 10 square (100 blocks, the default min-area) around the chest, subject to all
        // createClaim checks and charges.
        int r = 5;
        Location a = chest.clone().add(-r, 0, -r);
        Location b = chest.clone().add(r - 1, 0, r - 1);
        return createClaim(player, a, b);
    }

    /**
     * Only the owner or a server admin may abandon; the refund goes to the claim's owner.
     */
    public boolean abandon(Player player, Claim claim) {
        if (claim == null) return false;
        if (!claim.getOwner().equals(player.getUniqueId()) && !AdminAccess.isServerAdmin(player)) return false;
        double paid = claim.getPaidCost();
        // The claim is removed and saved before the refund, so a failed deposit still leaves the
        // claim abandoned.
        claims.remove(claim.getId());
        save();
        if (paid > 0
                && plugin.getConfig().getBoolean("modules.landclaim.economy-enabled", true)
                && plugin.getConfig().getBoolean("modules.landclaim.refund-on-abandon", true)) {
            // Percent is clamped to 0–100; paid 1210 at 50% refunds 605.
            int pct = Math.max(0, Math.min(100, plugin.getConfig().getInt("modules.landclaim.refund-percent", 100)));
            double back = paid * pct / 100D;
            EconomyService eco = plugin.getEconomyService();
            // The confirmation message goes to the acting player, who may be an admin rather than
            // the owner, and only when the deposit succeeds.
            if (back > 0 && eco != null && eco.deposit(Bukkit.getOfflinePlayer(claim.getOwner()), back)) {
                MessageUtil.send(player, "&a放弃领地已退还 &f" + eco.format(back));
            }
        }
        return true;
    }

    public void showBoundary(Player player, Claim claim) {
        if (claim.world() == null) return;
        // Particles are drawn one block above the player's feet, not at ground level of the claim.
        int y = player.getLocation().getBlockY() + 1;
        // Traces the two edges at min and max Z along X, then the two at min and max X along Z;
        // corner blocks get particles twice.
        for (int x = claim.getMinX(); x <= claim.getMaxX(); x++) {
            spawnDust(player, claim.getWorldName(), x, y, claim.getMinZ());
            spawnDust(player, claim.getWorldName(), x, y, claim.getMaxZ());
        }
        for (int z = claim.getMinZ(); z <= claim.getMaxZ(); z++) {
            spawnDust(player, claim.getWorldName(), claim.getMinX(), y, z);
            spawnDust(player, claim.getWorldName(), claim.getMaxX(), y, z);
        }
    }

    private void spawnDust(Player player, String world, int x, int y, int z) {
        // Players in another world see nothing; the 0.5 offsets centre each particle on its block.
        if (!player.getWorld().getName().equals(world)) return;
        VersionApi.spawnDust(player, x + 0.5, y, z + 0.5);
    }

    public Map<UUID, Location> pendingCorners() {
        // Returns a copy, so callers can iterate or change it without touching the live selection
        // map.
        return new java.util.HashMap<>(cornerA);
    }
}
