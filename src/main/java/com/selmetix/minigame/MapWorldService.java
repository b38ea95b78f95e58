/*
 * Manages per-game map templates in the plugin's "maps" data folder and turns them into playable
 * worlds. bootstrap creates that folder, extracts a bundled zip for each game type whose template
 * is missing, and copies the bundled credits and spawn YAML files once. createInstance copies a
 * template into the server's world container and loads it. resolveSpawns then takes spawn points
 * from a YAML list, falls back to a bed or chest scan of the loaded world, and finally to a ring
 * around the world spawn. Bed scans are cached by world name and dropped when an instance with
 * that name is created or invalidateBedCache is called.
 */
package com.selmetix.minigame;

import com.selmetix.SelmeTix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.data.type.Bed;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * 小游戏地图：所有游戏统一走「模板方案」——
 * <ul>
 *   <li>模板目录：maps/&lt;游戏id&gt;/（Bukkit 世界文件夹，含 level.dat）</li>
 *   <li>每局把模板复制为一个新世界</li>
 *   <li>模板缺失时自动解压内置 maps/*.zip</li>
 * </ul>
 */
public final class MapWorldService {
    private final SelmeTix plugin;
    private final File mapsRoot;
    /**
     * Keyed by world name; each value is an immutable copy, so callers share one list per world
     * until the entry is removed.
     */
    private final Map<String, List<Location>> bedCache = new ConcurrentHashMap<>();

    public MapWorldService(SelmeTix plugin) {
        this.plugin = plugin;
        this.mapsRoot = new File(plugin.getDataFolder(), "maps");
    }

    public void bootstrap() {
        // If the folder can't be created, nothing else runs, so no templates are extracted.
        if (!mapsRoot.exists() && !mapsRoot.mkdirs()) {
            plugin.getLogger().warning("[小游戏地图] 无法创建 maps 目录");
            return;
        }
        // ensureTemplate skips any type that already has a template, so folders placed here by
        // hand are never replaced by the bundled zip.
        for (MinigameType t : MinigameType.values()) {
            ensureTemplate(t);
        }
        // Copied only when absent, so an edited copy survives restarts; a missing resource or a
        // failed copy is silently ignored.
        File credits = new File(mapsRoot, "CREDITS.txt");
        if (!credits.exists()) {
            try (InputStream in = plugin.getResource("maps/CREDITS.txt")) {
                if (in != null) java.nio.file.Files.copy(in, credits.toPath());
            } catch (Exception ignored) {
            }
        }
        // These names match the "<id>-spawns.yml" fallback that resolveSpawns reads when a
        // template has no spawns.yml of its own.
        for (String extra : new String[]{"bedwars-spawns.yml", "skywars-spawns.yml", "uhc-spawns.yml"}) {
            File out = new File(mapsRoot, extra);
            if (!out.exists()) {
                try (InputStream in = plugin.getResource("maps/" + extra)) {
                    if (in != null) java.nio.file.Files.copy(in, out.toPath());
                } catch (Exception ignored) {
                }
            }
        }
        plugin.getLogger().info("[小游戏地图] 模板目录: " + mapsRoot.getAbsolutePath()
                + " （也可自行放入 hideseek/spleef/sumo/hotpotato/bedwars/skywars/uhc 世界文件夹）");
    }

    public boolean hasTemplate(MinigameType type) {
        File dir = templateDir(type);
        // Any one of the three markers is enough; a bare folder without them does not count as a
        // template.
        return dir.isDirectory() && (new File(dir, "level.dat").exists()
                || new File(dir, "region").isDirectory()
                || new File(dir, "dimensions").isDirectory());
    }

    /** 复制模板为实例世界。 */
    public World createInstance(MinigameType type, String worldName) {
        // Returns null when there is no template, when the copy fails or when Bukkit can't create
        // the world. A folder already using the target name is deleted first.
        if (!hasTemplate(type)) return null;
        File template = templateDir(type);
        File dest = new File(Bukkit.getWorldContainer(), worldName);
        if (dest.exists()) deleteRecursive(dest);
        try {
            copyRecursive(template, dest);
            // uid.dat is removed so the copy gets a fresh world UID instead of duplicating the
            // template's; the lock and player data are cleared so the instance starts without
            // them.
            new File(dest, "uid.dat").delete();
            new File(dest, "session.lock").delete();
            File playerdata = new File(dest, "playerdata");
            if (playerdata.exists()) deleteRecursive(playerdata);
            WorldCreator wc = new WorldCreator(worldName);
            World world = Bukkit.createWorld(wc);
            if (world != null) {
                // Drops any bed scan left from an earlier world with the same name.
                bedCache.remove(world.getName());
                plugin.getLogger().info("[小游戏地图] 已加载模板 " + type.id + " → " + worldName);
            }
            return world;
        } catch (Exception ex) {
            plugin.getLogger().warning("[小游戏地图] 复制模板失败 " + type.id + ": " + ex.getMessage());
            // Removes the partial copy so a later attempt starts from an empty folder.
            deleteRecursive(dest);
            return null;
        }
    }

    public void invalidateBedCache(World world) { if (world != null) bedCache.remove(world.getName()); }

    /** 从 spawns.yml 或运行时扫描解析出生点。 */
    public List<Location> resolveSpawns(World world, MinigameType type, int need) {
        List<Location> out = new ArrayList<>();
        // A template's own spawns.yml wins over the shared one in the maps root. Either file holds
        // a "spawns" list of maps with x, y and z; entries that aren't maps or don't parse are
        // skipped.
        File yml = new File(templateDir(type), "spawns.yml");
        if (!yml.exists()) yml = new File(mapsRoot, type.id + "-spawns.yml");
        if (yml.exists()) {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(yml);
            List<?> list = cfg.getList("spawns");
            if (list != null) {
                for (Object o : list) {
                    if (!(o instanceof Map<?, ?> m)) continue;
                    try {
                        double x = Double.parseDouble(String.valueOf(m.get("x")));
                        double y = Double.parseDouble(String.valueOf(m.get("y")));
                        double z = Double.parseDouble(String.valueOf(m.get("z")));
                        out.add(new Location(world, x, y, z));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // A short YAML list is thrown away completely: with need 8 and only 5 listed points, the
        // scan result is used instead.
        if (out.size() < Math.max(2, need)) {
            out.clear();
            out.addAll(scanSpawns(world, type));
        }
        // Ring fallback: with need 4 the angles are 0°, 90°, 180° and 270°, giving four points 8
        // blocks from the centred spawn. Bed Wars maps whose spawn is below Y 20 use (0.5, 133,
        // 0.5) as the centre.
        if (out.isEmpty()) {
            Location spawn = world.getSpawnLocation().clone().add(0.5, 0, 0.5);
            if (type == MinigameType.BEDWARS && spawn.getY() < 20) {
                spawn = new Location(world, 0.5, 133, 0.5);
            }
            for (int i = 0; i < Math.max(2, need); i++) {
                double ang = 2 * Math.PI * i / Math.max(2, need);
                out.add(spawn.clone().add(Math.cos(ang) * 8, 0, Math.sin(ang) * 8));
            }
        }
        return out;
    }

    /** 扫描床位（每张床取床脚上方一格），结果按世界缓存。 */
    public List<Location> scanBeds(World world) {
        // Returns the cached list if present, so a world's later changes aren't seen until the
        // cache is invalidated.
        if (world == null) return List.of();
        List<Location> cached = bedCache.get(world.getName());
        if (cached != null) return cached;
        List<Location> beds = new ArrayList<>();
        Location center = world.getSpawnLocation();
        // A spawn below Y 10 is treated as unusable and replaced by (0, 80, 0).
        if (center.getY() < 10) center = new Location(world, 0, 80, 0);
        int radius = 128;
        int minY = Math.max(world.getMinHeight() + 1, 16);
        int maxY = Math.min(world.getMaxHeight() - 1, 200);
        // Chunk range from block radius: centre X 0 with radius 128 gives chunks -8 to 8, a 17×17
        // area.
        int minCx = (center.getBlockX() - radius) >> 4, maxCx = (center.getBlockX() + radius) >> 4;
        int minCz = (center.getBlockZ() - radius) >> 4, maxCz = (center.getBlockZ() + radius) >> 4;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                // Chunks are loaded on demand, so a scan of unloaded terrain can be slow.
                if (!world.isChunkLoaded(cx, cz)) world.loadChunk(cx, cz);
                Chunk chunk = world.getChunkAt(cx, cz);
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        for (int y = minY; y <= maxY; y++) {
                            Block b = chunk.getBlock(x, y, z);
                            Material t = b.getType();
                            // Matches every material whose name ends in _BED, so any bed colour
                            // counts.
                            if (t == null || !t.name().endsWith("_BED")) continue;
                            try {
                                // Head halves are skipped so each bed is counted once, at its
                                // foot; if reading the block data throws, the block is kept.
                                if (b.getBlockData() instanceof Bed bed
                                        && bed.getPart() != Bed.Part.FOOT) continue;
                            } catch (Throwable ignored) {
                            }
                            Location stand = b.getLocation().add(0.5, 1, 0.5);
                            boolean dup = false;
                            for (Location e : beds) {
                                // Points closer than 1.5 blocks (1.5² = 2.25) to one already found
                                // are treated as the same bed.
                                if (e.distanceSquared(stand) < 2.25) { dup = true; break; }
                            }
                            if (!dup) beds.add(stand);
                        }
                    }
                }
            }
        }
        // The key x*10000 + z orders by X, then by Z, as long as |z| stays below 5000.
        beds.sort(Comparator.comparingDouble(a -> a.getX() * 10000 + a.getZ()));
        bedCache.put(world.getName(), List.copyOf(beds));
        return bedCache.get(world.getName());
    }

    private List<Location> scanSpawns(World world, MinigameType type) {
        // Bed Wars prefers bed positions and only falls back to chests when none are found.
        if (type == MinigameType.BEDWARS) {
            List<Location> beds = scanBeds(world);
            if (!beds.isEmpty()) return new ArrayList<>(beds);
        }
        List<Location> chests = new ArrayList<>();
        Location center = world.getSpawnLocation();
        // Unlike scanBeds, this uses the raw world spawn as the centre, with radius 160 for UHC
        // and 120 otherwise.
        int radius = type == MinigameType.UHC ? 160 : 120;
        int minCx = (center.getBlockX() - radius) >> 4, maxCx = (center.getBlockX() + radius) >> 4;
        int minCz = (center.getBlockZ() - radius) >> 4, maxCz = (center.getBlockZ() + radius) >> 4;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                if (!world.isChunkLoaded(cx, cz)) world.loadChunk(cx, cz);
                for (BlockState st : world.getChunkAt(cx, cz).getTileEntities()) {
                    if (st instanceof Chest) chests.add(st.getLocation().add(0.5, 1, 0.5));
                }
            }
        }
        // With more than 16 chests, they are sorted by angle around the centre and sampled evenly:
        // 30 chests give step 2, so indices 0, 2, …, 22 make 12 picks. With 16 or fewer, all are
        // returned.
        if (chests.size() > 16) {
            chests.sort(Comparator.comparingDouble(a -> Math.atan2(a.getZ() - center.getZ(), a.getX() - center.getX())));
            List<Location> picked = new ArrayList<>();
            int step = Math.max(1, chests.size() / 12);
            for (int i = 0; i < chests.size() && picked.size() < 12; i += step) picked.add(chests.get(i));
            return picked;
        }
        return chests;
    }

    private void ensureTemplate(MinigameType type) {
        if (hasTemplate(type)) return;
        String zipName = "maps/" + type.id + ".zip";
        // The bundled zip is first copied to maps/<id>.zip, replacing any older copy, then
        // extracted into the template folder; failures are only logged.
        try (InputStream in = plugin.getResource(zipName)) {
            if (in == null) return;
            File zip = new File(mapsRoot, type.id + ".zip");
            java.nio.file.Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
            unzip(zip, templateDir(type));
            plugin.getLogger().info("[小游戏地图] 已解压内置模板: " + type.id);
        } catch (Exception ex) {
            plugin.getLogger().warning("[小游戏地图] 解压 " + type.id + " 失败: " + ex.getMessage());
        }
    }

    private File templateDir(MinigameType type) {
        return new File(mapsRoot, type.id.toLowerCase(Locale.ROOT));
    }

    private static void unzip(File zip, File dest) throws Exception {
        // Whatever is already in the target folder is deleted before extraction.
        if (dest.exists()) deleteRecursive(dest);
        dest.mkdirs();
        try (ZipInputStream zis = new ZipInputStream(new java.io.FileInputStream(zip))) {
            byte[] buf = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(dest, entry.getName());
                // Entries whose resolved path falls outside the target folder are skipped.
                if (!out.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator)
                        && !out.getCanonicalPath().equals(dest.getCanonicalPath())) continue;
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zis.read(buf)) > 0) os.write(buf, 0, n);
                }
            }
        }
        File[] kids = dest.listFiles();
        // If the archive held a single top folder and the root has no level.dat, its contents are
        // lifted one level up, so maps/sumo/sumo/level.dat becomes maps/sumo/level.dat.
        if (kids != null && kids.length == 1 && kids[0].isDirectory() && !new File(dest, "level.dat").exists()) {
            File inner = kids[0];
            File[] innerKids = inner.listFiles();
            if (innerKids != null) {
                for (File f : innerKids) {
                    java.nio.file.Files.move(f.toPath(), new File(dest, f.getName()).toPath());
                }
                deleteRecursive(inner);
            }
        }
    }

    private static void copyRecursive(File src, File dst) throws Exception {
        if (src.isDirectory()) {
            // Throwing here lets createInstance clean up the partial copy.
            if (!dst.exists() && !dst.mkdirs()) throw new IllegalStateException("mkdir " + dst);
            File[] kids = src.listFiles();
            if (kids == null) return;
            for (File k : kids) copyRecursive(k, new File(dst, k.getName()));
        } else {
            // Existing files are overwritten, so copying onto a partly filled folder still
            // succeeds.
            dst.getParentFile().mkdirs();
            java.nio.file.Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteRecursive(File f) {
        // Deletes depth-first, because a folder can't be removed before its contents; individual
        // delete failures are ignored.
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursive(k);
        f.delete();
    }
}
