/*
 * Keeps every island in memory in byId, maps players to islands in playerIsland, and holds pending
 * invites, with islands.yml as the lasting copy, which the constructor loads and save() rewrites
 * in full after each change. The settings getters read the plugin config and clamp the values that
 * have bounds. createIsland charges the optional cost, takes the next cell of a square spiral from
 * nextIndex, builds the starter platform there, registers the island, saves and teleports the
 * player. getIslandAt maps a location back to an island by rounding to the nearest grid cell, then
 * falls back to the nearest centre in range. calcLevel scans blocks around the centre and stores a
 * weighted score that topIslands sorts on.
 */
package com.selmetix.skyblock;

import com.selmetix.SelmeTix;
import com.selmetix.economy.EconomyService;
import com.selmetix.util.AdminAccess;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * 空岛核心：网格分配、创建、重置、成员、家、等级、保护判定、持久化。
 */
public final class IslandManager {

    private final SelmeTix plugin;

    /**
     * Every known island by id; save(), topIslands and both getIslandAt scans iterate this map.
     */
    private final Map<UUID, Island> byId = new ConcurrentHashMap<>();
    /**
     * Player UUID to island id for owners and members; it isn't written to the file itself but
     * rebuilt by load() from each island's owner and members.
     */
    private final Map<UUID, UUID> playerIsland = new ConcurrentHashMap<>();
    /**
     * Invited player to inviter, held in memory only; a second invite to the same player replaces
     * the first.
     */
    private final Map<UUID, UUID> pendingInvites = new ConcurrentHashMap<>();

    /**
     * Spiral index for the next new island, saved as next-index; deletion never lowers it, so a
     * freed grid cell is not handed out again.
     */
    private int nextIndex;
    private final File file;

    public IslandManager(SelmeTix plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "islands.yml");
        // Loading in the constructor means the maps are filled before any query runs.
        load();
    }

    public boolean enabled() {
        return plugin.moduleActive("skyblock");
    }

    public String worldName() {
        String w = plugin.getConfig().getString("modules.skyblock.world", "skyblock");
        // A null or blank setting falls back to "skyblock"; other values are trimmed.
        return w == null || w.isBlank() ? "skyblock" : w.trim();
    }

    public int islandDistance() {
        // Floor of 64, default 200; this is the spacing between grid cells in blocks.
        return Math.max(64, plugin.getConfig().getInt("modules.skyblock.island-distance", 200));
    }

    public int platformSize() {
        // Clamped to 3..31; pasteStarterIsland uses half = size / 2 on each side, so an even size
        // such as 8 gives half 4 and a 9x9 platform.
        return Math.max(3, Math.min(31, plugin.getConfig().getInt("modules.skyblock.platform-size", 7)));
    }

    public int islandHeight() {
        return Math.max(40, Math.min(200, plugin.getConfig().getInt("modules.skyblock.island-height", 100)));
    }

    public int protectionRadius() {
        // Only a lower bound of 16, so it can exceed half the island distance; clearIslandArea and
        // calcLevel cap their own radius for that reason.
        return Math.max(16, plugin.getConfig().getInt("modules.skyblock.protection-radius", 80));
    }

    public int maxMembers() {
        return Math.max(1, plugin.getConfig().getInt("modules.skyblock.max-members", 4));
    }

    public int maxOwned() {
        return Math.max(1, plugin.getConfig().getInt("modules.skyblock.max-owned", 1));
    }

    public boolean protectPvp() {
        return plugin.getConfig().getBoolean("modules.skyblock.protect-pvp", true);
    }

    public boolean protectExplosion() {
        return plugin.getConfig().getBoolean("modules.skyblock.protect-explosion", true);
    }

    public boolean voidTeleport() {
        return plugin.getConfig().getBoolean("modules.skyblock.void-teleport", true);
    }

    public boolean levelEnabled() {
        return plugin.getConfig().getBoolean("modules.skyblock.level-enabled", true);
    }

    public boolean visitEnabled() {
        return plugin.getConfig().getBoolean("modules.skyblock.visit-enabled", true);
    }

    public boolean economyEnabled() {
        return plugin.getConfig().getBoolean("modules.skyblock.economy-enabled", false);
    }

    public double createCost() {
        // Negative configured costs become 0.
        return Math.max(0.0, plugin.getConfig().getDouble("modules.skyblock.create-cost", 0.0));
    }

    /* ========== 世界 ========== */

    /** 获取或创建纯空岛世界。 */
    public World ensureWorld() {
        String name = worldName();
        World existing = Bukkit.getWorld(name);
        // An already loaded world is reused and the generator settings below apply only on first
        // creation.
        if (existing != null) return existing;
        WorldCreator creator = new WorldCreator(name);
        creator.generator(new VoidChunkGenerator());
        creator.generateStructures(false);
        World world = creator.createWorld();
        if (world != null) {
            // Spawn sits over cell (0, 0), the first spiral cell.
            world.setSpawnLocation(0, islandHeight(), 0);
            world.setKeepSpawnInMemory(false);
            world.setAutoSave(true);
            plugin.getLogger().info("已创建空岛世界: " + name);
        }
        return world;
    }

    /* ========== 查询 ========== */

    public Island getById(UUID id) {
        return id == null ? null : byId.get(id);
    }

    public Island getIslandOf(UUID player) {
        UUID id = playerIsland.get(player);
        return id == null ? null : byId.get(id);
    }

    /** 根据坐标反查所属空岛。 */
    public Island getIslandAt(Location loc) {
        if (loc == null || loc.getWorld() == null) return null;
        if (!loc.getWorld().getName().equalsIgnoreCase(worldName())) return null;
        int dist = islandDistance();
        // Rounding x / dist picks the nearest cell: with dist 200, x = 350 gives 1.75 and cell 2,
        // while x = -100 gives -0.5, which Math.round takes to 0.
        int gx = (int) Math.round((double) loc.getBlockX() / dist);
        int gz = (int) Math.round((double) loc.getBlockZ() / dist);
        // Fast path: an island in the rounded cell wins if the location is within its protection
        // radius.
        for (Island is : byId.values()) {
            if (is.getGridX() != gx || is.getGridZ() != gz) continue;
            Location center = islandCenter(loc.getWorld(), is);
            if (center != null && horizontalDist(center, loc) <= protectionRadius()) {
                return is;
            }
        }
        // Fallback: linear scan of all islands for the closest centre within the radius, which
        // covers radii reaching past the cell boundary; null when none is in range.
        Island best = null;
        double bestD = Double.MAX_VALUE;
        for (Island is : byId.values()) {
            Location center = islandCenter(loc.getWorld(), is);
            if (center == null) continue;
            double d = horizontalDist(center, loc);
            if (d <= protectionRadius() && d < bestD) {
                bestD = d;
                best = is;
            }
        }
        return best;
    }

    /** 空岛平台中心（草方块层上方一格）。 */
    public Location islandCenter(World world, Island is) {
        if (world == null || is == null) return null;
        int dist = islandDistance();
        // The centre sits half a block into the cell's block and one above the grass layer: gx =
        // -1 with dist 200 gives x = -199.5, and height 100 gives y = 101.
        return new Location(world,
                is.getGridX() * dist + 0.5,
                islandHeight() + 1,
                is.getGridZ() * dist + 0.5);
    }

    /**
     * Height is ignored, so protection is a vertical cylinder.
     */
    private static double horizontalDist(Location a, Location b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /* ========== 创建 ========== */

    /**
     * 创建玩家空岛。返回 null 表示成功，否则为失败原因消息（模块未启用时为空字符串）。
     */
    public String createIsland(Player player) {
        // An empty string means the module is off, distinct from null for success and non-empty
        // text for a reason.
        if (!enabled()) return "";
        // The lookup covers members too, so a member of another island cannot create one.
        if (getIslandOf(player.getUniqueId()) != null) {
            return "你已有空岛，使用 /is home 回家";
        }
        World world = ensureWorld();
        if (world == null) return "无法创建/加载空岛世界";

        boolean admin = AdminAccess.isServerAdmin(player);
        // Admins, or a disabled economy, pay nothing.
        double cost = admin || !economyEnabled() ? 0 : createCost();
        EconomyService eco = plugin.getEconomyService();
        // Money is taken before a grid cell is claimed, so a failed withdrawal leaves nextIndex
        // unchanged; with no economy service, creation goes ahead free.
        if (cost > 0 && eco != null && !eco.withdraw(player, cost)) {
            return "余额不足，领取空岛需要 " + eco.format(cost);
        }

        // Post-increment takes the current index and advances it, so the first island gets index
        // 0, cell (0, 0).
        int[] grid = indexToGrid(nextIndex++);
        UUID islandId = UUID.randomUUID();
        Island island = new Island(islandId, player.getUniqueId(), grid[0], grid[1]);
        Location center = islandCenter(world, island);
        pasteStarterIsland(center);

        // For cell (0, 0) at height 100 the home is (1.0, 102, 1.0); yaw -90 faces positive X,
        // toward the chest column.
        Location home = center.clone().add(0.5, 1, 0.5);
        home.setYaw(-90);
        island.setHome(home);

        // Registered only after the platform is built, then persisted before the teleport.
        byId.put(islandId, island);
        playerIsland.put(player.getUniqueId(), islandId);

        save();
        player.teleport(home);
        giveStarterIfNeeded(player);
        return null;
    }

    private void giveStarterIfNeeded(Player player) {
        if (!plugin.getConfig().getBoolean("modules.skyblock.give-hotbar-tools", true)) return;
        player.getInventory().addItem(new ItemStack(Material.WOODEN_PICKAXE, 1));
        player.getInventory().addItem(new ItemStack(Material.WOODEN_AXE, 1));
    }

    /** 粘贴初始岛（泥土/草方块平台 + 树苗 + 箱子 + 圆石）。 */
    public void pasteStarterIsland(Location center) {
        if (center == null || center.getWorld() == null) return;
        int size = platformSize();
        int half = size / 2;
        // y is the grass layer, one below the centre block: at height 100 the dirt is at 99, grass
        // at 100, and sapling and chest at 101.
        int y = center.getBlockY() - 1;
        World w = center.getWorld();
        int cx = center.getBlockX();
        int cz = center.getBlockZ();

        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                // Passing false skips physics updates while placing many blocks.
                w.getBlockAt(cx + dx, y - 1, cz + dz).setType(Material.DIRT, false);
                w.getBlockAt(cx + dx, y, cz + dz).setType(Material.GRASS_BLOCK, false);
            }
        }

        Block sapling = w.getBlockAt(cx, y + 1, cz);
        sapling.setType(Material.OAK_SAPLING, false);

        Block chestBlock = w.getBlockAt(cx + 1, y + 1, cz);
        chestBlock.setType(Material.CHEST, false);
        // Items go in slot order from starterItems, stopping when the chest runs out of slots;
        // update() writes the filled state back to the block.
        if (chestBlock.getState() instanceof Chest chest) {
            chest.getInventory().clear();
            int slot = 0;
            for (ItemStack stack : starterItems()) {
                if (slot >= chest.getInventory().getSize()) break;
                chest.getInventory().setItem(slot++, stack);
            }
            chest.update();
        }

        // Cobblestone replaces one grass block west of the centre, in the grass layer itself.
        w.getBlockAt(cx - 1, y, cz).setType(Material.COBBLESTONE, false);
    }

    private List<ItemStack> starterItems() {
        List<ItemStack> out = new ArrayList<>();
        List<String> lines = plugin.getConfig().getStringList("modules.skyblock.starter-items");
        // A missing or empty list falls back to the built-in kit.
        if (lines == null || lines.isEmpty()) {
            lines = List.of(
                    "OAK_SAPLING:4",
                    "DIRT:32",
                    "BREAD:16",
                    "ICE:2",
                    "LAVA_BUCKET:1",
                    "WATER_BUCKET:1",
                    "BONE_MEAL:16"
            );
        }
        for (String line : lines) {
            ItemStack stack = parseItem(line);
            // Lines that fail to parse are skipped without notice.
            if (stack != null) out.add(stack);
        }
        return out;
    }

    private static ItemStack parseItem(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // ":" and ";" separate the material from the amount, as do "x" and "X" when only the
        // amount follows them, so "DIRT:32" and "DIRTx32" parse the same way.
        String[] p = raw.trim().split("[:;]|[xX](?=\\s*\\d+$)");
        Material mat;
        // Upper-casing lets "dirt:3" match; an unknown name makes the whole line return null.
        try { mat = Material.valueOf(p[0].trim().toUpperCase(Locale.ROOT)); }
        catch (Exception e) { return null; }
        // Materials that exist only as blocks are rejected because they cannot be item stacks.
        if (!mat.isItem()) return null;
        int amt = 1;
        if (p.length > 1) {
            // Amounts clamp to 1..64, so "BREAD:100" gives 64 and "BREAD:0" gives 1; an unreadable
            // amount keeps 1.
            try { amt = Math.max(1, Math.min(64, Integer.parseInt(p[1].trim()))); } catch (Exception ignored) { }
        }
        return new ItemStack(mat, amt);
    }

    /* ========== 网格螺旋 ========== */

    static int[] indexToGrid(int index) {
        // Index 0 or below is the origin.
        if (index <= 0) return new int[]{0, 0};
        int x = 0, z = 0;
        int dx = 0, dz = -1;
        for (int i = 0; i < index; i++) {
            // Turns left at spiral corners; tracing gives 1 → (1,0), 2 → (1,1), 3 → (0,1), 4 →
            // (-1,1), 5 → (-1,0). The loop runs index times.
            if (x == z || (x < 0 && x == -z) || (x > 0 && x == 1 - z)) {
                int t = dx;
                dx = -dz;
                dz = t;
            }
            x += dx;
            z += dz;
        }
        return new int[]{x, z};
    }

    /* ========== 删除/重置 ========== */

    public boolean deleteIsland(Island island, boolean clearBlocks) {
        if (island == null) return false;
        UUID id = island.getId();
        // Removes every binding to this island, the owner's and members' alike.
        playerIsland.entrySet().removeIf(e -> id.equals(e.getValue()));
        byId.remove(id);
        if (clearBlocks) {
            // getWorld instead of ensureWorld: if the world isn't loaded, the record is still
            // removed but no blocks are cleared.
            World world = Bukkit.getWorld(worldName());
            if (world != null) {
                clearIslandArea(world, island);
            }
        }
        save();
        return true;
    }

    public void clearIslandArea(World world, Island island) {
        Location center = islandCenter(world, island);
        if (center == null) return;
        // The radius is kept inside the cell: defaults give min(80, 98) = 80, while distance 100
        // gives min(80, 48) = 48, so neighbours stay untouched.
        int r = Math.min(protectionRadius(), islandDistance() / 2 - 2);
        // The cleared band runs from 20 below to 40 above the island height, clamped to the
        // world's limits.
        int y0 = Math.max(world.getMinHeight(), islandHeight() - 20);
        int y1 = Math.min(world.getMaxHeight() - 1, islandHeight() + 40);
        int cx = center.getBlockX();
        int cz = center.getBlockZ();
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                for (int y = y0; y <= y1; y++) {
                    Block b = world.getBlockAt(x, y, z);
                    // Air is skipped to avoid setting blocks that are already empty.
                    if (b.getType() != Material.AIR) {
                        b.setType(Material.AIR, false);
                    }
                }
            }
        }
    }

    public String resetIsland(Player player) {
        Island is = getIslandOf(player.getUniqueId());
        if (is == null) return "你没有空岛";
        // Members are refused; only the owner may wipe the island.
        if (!is.isOwner(player.getUniqueId())) return "只有岛主可重置";
        World world = ensureWorld();
        if (world == null) return "空岛世界不可用";
        clearIslandArea(world, is);
        Location center = islandCenter(world, is);
        pasteStarterIsland(center);
        Location home = center.clone().add(0.5, 1, 0.5);
        is.setHome(home);
        // Level returns to 0 until calcLevel runs again.
        is.setLevel(0);
        save();
        player.teleport(home);
        return null;
    }

    /* ========== 成员邀请 ========== */

    public void invite(UUID ownerIslandPlayer, UUID target) {
        pendingInvites.put(target, ownerIslandPlayer);
    }

    public UUID takeInvite(UUID target) {
        // Removing consumes the invite, so it can be accepted once; peekInvite reads without
        // consuming.
        return pendingInvites.remove(target);
    }

    public UUID peekInvite(UUID target) {
        return pendingInvites.get(target);
    }

    public void bindPlayer(UUID player, UUID islandId) {
        if (player == null || islandId == null) return;
        // Touches only the lookup map and does not save; load() rebuilds bindings from each
        // island's owner and members.
        playerIsland.put(player, islandId);
    }

    public void unbindPlayer(UUID player) {
        playerIsland.remove(player);
    }

    /* ========== 等级 ========== */

    /** 扫描岛屿范围方块计算方块等级分。 */
    public long calcLevel(Island island) {
        if (island == null || !levelEnabled()) return 0L;
        World world = Bukkit.getWorld(worldName());
        // With the world not loaded, the stored level is returned without a scan.
        if (world == null) return island.getLevel();
        Location center = islandCenter(world, island);
        if (center == null) return 0L;
        // Same horizontal cap as clearIslandArea, but the band here is 10 below to 60 above the
        // island height.
        int r = Math.min(protectionRadius(), islandDistance() / 2 - 2);
        int y0 = Math.max(world.getMinHeight(), islandHeight() - 10);
        int y1 = Math.min(world.getMaxHeight() - 1, islandHeight() + 60);
        long score = 0L;
        // Optional per-material overrides keyed by enum name.
        ConfigurationSection values = plugin.getConfig().getConfigurationSection("modules.skyblock.block-values");
        int cx = center.getBlockX();
        int cz = center.getBlockZ();
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                for (int y = y0; y <= y1; y++) {
                    Material mat = world.getBlockAt(x, y, z).getType();
                    if (mat == Material.AIR || mat == Material.CAVE_AIR || mat == Material.VOID_AIR) continue;
                    // A default 7x7 starter island scores 49 dirt + 48 grass + 1 cobblestone + 3
                    // for the chest = 101, as the sapling isn't solid and scores 0.
                    score += blockValue(values, mat);
                }
            }
        }
        // Each call stores the score and rewrites the file.
        island.setLevel(score);
        save();
        return score;
    }

    private long blockValue(ConfigurationSection values, Material mat) {
        if (values != null && values.contains(mat.name())) {
            // A configured value wins over the built-in table; negatives become 0.
            return Math.max(0, values.getLong(mat.name()));
        }
        return switch (mat) {
            case DIAMOND_BLOCK -> 100;
            case EMERALD_BLOCK -> 80;
            case GOLD_BLOCK -> 40;
            case IRON_BLOCK -> 20;
            case COPPER_BLOCK, WAXED_COPPER_BLOCK -> 10;
            case LAPIS_BLOCK -> 15;
            case REDSTONE_BLOCK -> 12;
            case COAL_BLOCK -> 8;
            case NETHERITE_BLOCK -> 500;
            case BEACON -> 250;
            case SPAWNER -> 200;
            case OBSIDIAN -> 5;
            case CHEST, BARREL, HOPPER -> 3;
            case GRASS_BLOCK, DIRT, COBBLESTONE, STONE, NETHERRACK -> 1;
            // Unlisted solid blocks score 1, everything else 0.
            default -> mat.isSolid() ? 1 : 0;
        };
    }

    /* ========== 排行榜 ========== */

    public List<Island> topIslands(int limit) {
        List<Island> list = new ArrayList<>(byId.values());
        // Highest level first; ties keep the map's iteration order, which is unspecified.
        list.sort(Comparator.comparingLong(Island::getLevel).reversed());
        // subList returns a view of this fresh local list, not of byId.
        if (list.size() > limit) return list.subList(0, limit);
        return list;
    }

    /* ========== 持久化 ========== */

    public void load() {
        // Clearing first makes load() a full replacement; pending invites are kept.
        byId.clear();
        playerIsland.clear();
        nextIndex = 0;
        // Without a file the manager starts empty at spiral index 0.
        if (!file.exists()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        nextIndex = yaml.getInt("next-index", 0);
        ConfigurationSection root = yaml.getConfigurationSection("islands");
        if (root == null) return;
        for (String key : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(key);
            if (s == null) continue;
            UUID id;
            // Entries whose key or owner isn't a valid UUID are skipped entirely.
            try { id = UUID.fromString(key); } catch (Exception e) { continue; }
            UUID owner;
            try { owner = UUID.fromString(s.getString("owner", "")); } catch (Exception e) { continue; }
            Island is = new Island(id, owner, s.getInt("gx"), s.getInt("gz"));
            is.setHomeRaw(s.getDouble("home-x"), s.getDouble("home-y"), s.getDouble("home-z"),
                    (float) s.getDouble("home-yaw"), (float) s.getDouble("home-pitch"));
            is.setLevel(s.getLong("level", 0));
            // A missing created value becomes the load time.
            is.setCreatedAt(s.getLong("created", System.currentTimeMillis()));
            for (String m : s.getStringList("members")) {
                try { is.addMember(UUID.fromString(m)); } catch (Exception ignored) { }
            }
            for (String t : s.getStringList("trusted")) {
                try { is.addTrust(UUID.fromString(t)); } catch (Exception ignored) { }
            }
            byId.put(id, is);
            playerIsland.put(owner, id);
            // A player listed on two islands stays bound to whichever loads last.
            for (UUID m : is.getMembers()) playerIsland.put(m, id);
        }
    }

    public void save() {
        // Built from scratch, so deleted islands drop out of the file.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("next-index", nextIndex);
        for (Island is : byId.values()) {
            String path = "islands." + is.getId();
            yaml.set(path + ".owner", is.getOwner().toString());
            yaml.set(path + ".gx", is.getGridX());
            yaml.set(path + ".gz", is.getGridZ());
            yaml.set(path + ".home-x", is.getHomeX());
            yaml.set(path + ".home-y", is.getHomeY());
            yaml.set(path + ".home-z", is.getHomeZ());
            yaml.set(path + ".home-yaw", is.getHomeYaw());
            yaml.set(path + ".home-pitch", is.getHomePitch());
            yaml.set(path + ".level", is.getLevel());
            yaml.set(path + ".created", is.getCreatedAt());
            List<String> members = new ArrayList<>();
            for (UUID m : is.getMembers()) members.add(m.toString());
            yaml.set(path + ".members", members);
            List<String> trusted = new ArrayList<>();
            for (UUID t : is.getTrusted()) trusted.add(t.toString());
            yaml.set(path + ".trusted", trusted);
        }
        // An I/O failure is only logged; in-memory state stays as it is.
        try { yaml.save(file); } catch (IOException e) {
            plugin.getLogger().warning("保存 islands.yml 失败: " + e.getMessage());
        }
    }

    public Map<UUID, Island> all() {
        // A new map that still holds the same Island objects, so changes to them affect live
        // state.
        return new HashMap<>(byId);
    }
}
