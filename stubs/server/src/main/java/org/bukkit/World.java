// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.Hopper;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.BlockDataImpl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Stand-in for the Bukkit API type of the same name: an in-memory world. Blocks live in a map keyed by packed x,y,z;
 * a position not in the map is the flat default layout (bedrock -64, dirt -63..-62, grass -61) or, with a generator,
 * what the generator gave for that chunk, asked lazily the first time the chunk is used.
 */
public class World {
    /**
     * The same range holds for every environment, while a real nether or end world spans 0 to 256.
     */
    private static final int MIN_Y = -64, MAX_Y = 320;

    private final String name;
    private final Environment environment;
    private final ChunkGenerator generator;
    private final long seed;
    private final Map<Long, BlockDataImpl> blocks = new ConcurrentHashMap<>();
    private final Map<Long, Inventory> inventories = new ConcurrentHashMap<>();
    private final Map<Long, Object> tileData = new ConcurrentHashMap<>();
    private final Set<Long> generated = ConcurrentHashMap.newKeySet(), loaded = ConcurrentHashMap.newKeySet();
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
    private final Map<Long, Set<Plugin>> tickets = new ConcurrentHashMap<>();
    private final Map<Long, Set<Long>> tiles = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<GameRule<?>, Object> gameRules = new ConcurrentHashMap<>();
    private final WorldBorder border = new WorldBorder(this);
    private Material[] flat = {Material.BEDROCK, Material.DIRT, Material.DIRT, Material.GRASS_BLOCK};
    private Location spawn;
    private long fullTime, ticked;
    private boolean storm, thundering, keepSpawnInMemory = true, autoSave = true;
    WorldType worldType = WorldType.NORMAL;

    public World(String name, Environment env, ChunkGenerator gen, long seed) {
        this.name = name;
        this.environment = env;
        this.generator = gen;
        this.seed = seed;
        if (gen == null) {
            spawn = new Location(this, 0.5, MIN_Y + flat.length, 0.5);
        } else {
            int y = getHighestBlockYAt(0, 0);
            spawn = new Location(this, 0.5, dataAt(0, y, 0).getMaterial().isAir() ? 64 : y + 1, 0.5);
        }
        loadChunk(0, 0);
    }

    public enum Environment { NORMAL, NETHER, THE_END }

    // ---- stand-in internals ----

    public static long key(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF); }

    private static long chunkKey(int cx, int cz) { return (long) cx << 32 | (cz & 0xFFFFFFFFL); }

    /** Stand-in internal: the stored data at a position (not a copy); VOID_AIR outside the height range. */
    public BlockDataImpl dataAt(int x, int y, int z) {
        if (y < MIN_Y || y >= MAX_Y) return BlockDataImpl.of(Material.VOID_AIR);
        ensureChunk(x >> 4, z >> 4);
        BlockDataImpl d = blocks.get(key(x, y, z));
        if (d != null) return d;
        return BlockDataImpl.of(generator == null && y - MIN_Y < flat.length ? flat[y - MIN_Y] : Material.AIR);
    }

    /** Stand-in internal: stores block data; a container whose type changes loses its inventory (a double chest splits). */
    public void setDataAt(int x, int y, int z, BlockDataImpl data) {
        if (y < MIN_Y || y >= MAX_Y) return;
        Material old = dataAt(x, y, z).getMaterial();
        long k = key(x, y, z);
        blocks.put(k, data);
        if (old == data.getMaterial()) return;
        indexTile(x, y, z, data.getMaterial());
        tileData.remove(k);
        Inventory inv = inventories.remove(k);
        if (inv == null || inv.getSize() != 54) return;
        for (BlockFace f : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            int ox = x + f.getModX(), oz = z + f.getModZ();
            if (inventories.get(key(ox, y, oz)) != inv) continue;
            inventories.remove(key(ox, y, oz));
            int from = ox < x || oz < z ? 0 : 27;
            Inventory single = ((Chest) getBlockAt(ox, y, oz).getState()).getBlockInventory();
            for (int i = 0; i < 27; i++) single.setItem(i, inv.getItem(from + i));
        }
    }

    /** Stand-in internal: container inventories by block key, kept while the block stays a container. */
    public Map<Long, Inventory> containerInventories() { return inventories; }

    /** Stand-in internal: block-entity data by block key (spawner type, sign lines), dropped when the block's type changes. */
    public Map<Long, Object> tileData() { return tileData; }

    /** Stand-in internal: one server tick of world time (when the daylight cycle runs); every 8 ticks each loaded hopper pulls from the container above and pushes into the one it faces. */
    public void tick() {
        if (getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE)) fullTime++;
        if (++ticked % 8 != 0) return;
        for (long ck : loaded) {
            for (BlockState s : tileEntities((int) (ck >> 32), (int) ck)) {
                if (!(s instanceof Hopper hopper)) continue;
                Block b = s.getBlock();
                if (b.getRelative(BlockFace.UP).getState() instanceof Container above) standin.server.Actions.hopperMove(above.getInventory(), hopper.getInventory());
                if (b.getRelative(((Directional) b.getBlockData()).getFacing()).getState() instanceof Container to) standin.server.Actions.hopperMove(hopper.getInventory(), to.getInventory());
            }
        }
    }

    /** Stand-in internal: the layers of a flat world from the bottom up (WorldCreator's generator settings). */
    void setFlatLayers(Material[] layers) {
        flat = layers;
        spawn = new Location(this, 0.5, MIN_Y + layers.length, 0.5);
    }

    private void indexTile(int x, int y, int z, Material m) {
        Set<Long> s = tiles.computeIfAbsent(chunkKey(x >> 4, z >> 4), c -> ConcurrentHashMap.newKeySet());
        if (Block.isTileEntity(m)) s.add(key(x, y, z));
        else s.remove(key(x, y, z));
    }

    /** Stand-in internal: block states of the tile-entity blocks (containers, beds, signs, ...) in a chunk. */
    BlockState[] tileEntities(int cx, int cz) {
        ensureChunk(cx, cz);
        List<BlockState> out = new ArrayList<>();
        for (long k : tiles.getOrDefault(chunkKey(cx, cz), Set.of())) {
            int y = (int) (k << 52 >> 52), x = (int) (k >> 38), z = (int) (k << 26 >> 38);
            out.add(getBlockAt(x, y, z).getState());
        }
        return out.toArray(new BlockState[0]);
    }

    private void ensureChunk(int cx, int cz) {
        long ck = chunkKey(cx, cz);
        loaded.add(ck);
        if (generator == null || generated.contains(ck)) return;
        synchronized (generated) {
            if (!generated.add(ck)) return;
            Random random = new Random(seed * 341873128712L + cx * 132897987541L + cz);
            ChunkGenerator.ChunkData data = generator.generateChunkData(this, random, cx, cz, new ChunkGenerator.BiomeGrid() { });
            if (data != null) data.forEach((p, m) -> {
                int x = (cx << 4) + p[0], z = (cz << 4) + p[2];
                if (blocks.putIfAbsent(key(x, p[1], z), BlockDataImpl.of(m)) == null) indexTile(x, p[1], z, m);
            });
        }
    }

    // ---- Bukkit API ----

    public String getName() { return name; }

    public Environment getEnvironment() { return environment; }

    public long getSeed() { return seed; }

    public WorldType getWorldType() { return worldType; }

    /**
     * Always EASY here, while Bukkit returns the difficulty set for the world.
     */
    public Difficulty getDifficulty() { return Difficulty.EASY; }

    public File getWorldFolder() { return new File(Bukkit.getWorldContainer(), name); }

    public int getMinHeight() { return MIN_Y; }

    public int getMaxHeight() { return MAX_Y; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    /** The y of the highest non-air block in the column, or the minimum height when the column is empty. */
    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_Y - 1; y >= MIN_Y; y--) if (!dataAt(x, y, z).getMaterial().isAir()) return y;
        return MIN_Y;
    }

    public Chunk getChunkAt(int x, int z) { return chunks.computeIfAbsent(chunkKey(x, z), k -> new Chunk(this, x, z)); }

    public Chunk getChunkAt(Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }

    /**
     * Nothing ever removes a key from loaded. Any chunk that was once read, written, ticketed or
     * entered by an entity reports loaded from then on, whereas Bukkit unloads chunks that nothing
     * keeps.
     */
    public boolean isChunkLoaded(int x, int z) { return loaded.contains(chunkKey(x, z)); }

    public void loadChunk(int x, int z) { ensureChunk(x, z); }

    public Chunk[] getLoadedChunks() {
        return loaded.stream().map(k -> getChunkAt((int) (k >> 32), (int) (long) k)).toArray(Chunk[]::new);
    }

    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        loadChunk(x, z);
        return tickets.computeIfAbsent(chunkKey(x, z), k -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        Set<Plugin> s = tickets.get(chunkKey(x, z));
        return s != null && s.remove(plugin);
    }

    public Location getSpawnLocation() { return spawn.clone(); }

    public boolean setSpawnLocation(int x, int y, int z) {
        spawn = new Location(this, x, y, z);
        return true;
    }

    /**
     * The flag is only stored and nothing here reads it, while Bukkit uses it to keep or release
     * the spawn chunks.
     */
    public void setKeepSpawnInMemory(boolean keep) { keepSpawnInMemory = keep; }

    /**
     * The flag is only stored and nothing here ever saves a world, while Bukkit saves periodically
     * when it is true.
     */
    public void setAutoSave(boolean value) { autoSave = value; }

    public long getTime() { return fullTime % 24000; }

    /** Sets the time of day, moving forward to it like Bukkit (the day count is kept). */
    public void setTime(long time) {
        long margin = (time - fullTime) % 24000;
        fullTime += margin < 0 ? margin + 24000 : margin;
    }

    public long getFullTime() { return fullTime; }

    /**
     * The flag is only stored and nothing reads it, so no rain starts or stops as it does in
     * Bukkit.
     */
    public void setStorm(boolean hasStorm) { storm = hasStorm; }


    public void setThundering(boolean thundering) { this.thundering = thundering; }

    public WorldBorder getWorldBorder() { return border; }

    public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        if (rule == null || newValue == null) return false;
        gameRules.put(rule, newValue);
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) { return (T) gameRules.getOrDefault(rule, rule.defaultValue()); }

    /** The rule's value as text, or null for an unknown rule name. */
    public String getGameRuleValue(String rule) {
        GameRule<?> r = rule == null ? null : GameRule.getByName(rule);
        return r == null ? null : String.valueOf(getGameRuleValue(r));
    }

    /** False for an unknown rule or a value that does not parse as the rule's type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean setGameRuleValue(String rule, String value) {
        GameRule r = rule == null ? null : GameRule.getByName(rule);
        Object v = r == null ? null : r.parse(value);
        return v != null && setGameRule(r, v);
    }

    // ---- entities ----

    /** Stand-in internal: puts an entity in this world (idempotent); its chunk counts as loaded. */
    public void addEntity(Entity e) {
        if (((CopyOnWriteArrayList<Entity>) entities).addIfAbsent(e)) {
            Location l = e.getLocation();
            loaded.add(chunkKey(l.getBlockX() >> 4, l.getBlockZ() >> 4));
        }
    }

    /** Stand-in internal: takes an entity out of this world. */
    public void removeEntity(Entity e) { entities.remove(e); }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<LivingEntity> getLivingEntities() { return getEntitiesByClass(LivingEntity.class).stream().toList(); }

    public List<Player> getPlayers() { return getEntitiesByClass(Player.class).stream().toList(); }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (cls.isInstance(e)) out.add(cls.cast(e));
        return out;
    }

    /** Entities whose position lies within the box of half-sizes x, y, z around the location. */
    public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) {
        // Only each entity's position is tested. Bukkit tests whether the entity's bounding box
        // overlaps the box, so it also finds entities whose position lies just outside.
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location p = e.getLocation();
            if (Math.abs(p.getX() - l.getX()) <= x && Math.abs(p.getY() - l.getY()) <= y && Math.abs(p.getZ() - l.getZ()) <= z) out.add(e);
        }
        return out;
    }

    public <T extends Entity> T spawn(Location location, Class<T> cls) { return spawn(location, cls, null); }

    /** Makes the entity, lets the function prepare it, then adds it to the world (CreatureSpawnEvent CUSTOM for living ones). */
    public <T extends Entity> T spawn(Location location, Class<T> cls, Consumer<? super T> function) {
        for (EntityType t : EntityType.values()) {
            if (t.getEntityClass() != cls || cls == Player.class) continue;
            T e = cls.cast(create(t, location));
            if (function != null) function.accept(e);
            return add(e, CreatureSpawnEvent.SpawnReason.CUSTOM);
        }
        throw new IllegalArgumentException("Cannot spawn an entity for " + cls.getName());
    }

    public Entity spawnEntity(Location location, EntityType type) { return spawnEntity(location, type, CreatureSpawnEvent.SpawnReason.CUSTOM); }

    /** Stand-in runtime: spawns for that reason (NATURAL: the world spawns a mob by itself). */
    public Entity spawnEntity(Location location, EntityType type, CreatureSpawnEvent.SpawnReason reason) {
        if (type.getEntityClass() == Player.class) throw new IllegalArgumentException("Cannot spawn an entity for " + type);
        return add(create(type, location), reason);
    }

    public Item dropItem(Location location, ItemStack item) { return dropItemNaturally(location, item); }

    /**
     * The item appears exactly at the location with no random offset or motion and fires no spawn
     * event, unlike Bukkit's dropItemNaturally; dropItem shares this behaviour.
     */
    public Item dropItemNaturally(Location location, ItemStack item) {
        Item e = new Item(EntityType.ITEM, location);
        e.setItemStack(item);
        addEntity(e);
        return e;
    }

    private static Entity create(EntityType type, Location loc) {
        try {
            return type.getEntityClass().getConstructor(EntityType.class, Location.class).newInstance(type, loc);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot spawn " + type, ex);
        }
    }

    private <T extends Entity> T add(T e, CreatureSpawnEvent.SpawnReason reason) {
        if (e instanceof LivingEntity le) {
            CreatureSpawnEvent ev = new CreatureSpawnEvent(le, reason);
            Bukkit.getPluginManager().callEvent(ev);
            if (ev.isCancelled()) {
                e.remove();
                return e;
            }
        }
        addEntity(e);
        return e;
    }

    /** Lightning: living entities within 3 blocks take 5 damage. */
    public void strikeLightning(Location loc) {
        // Nothing is returned and no lightning entity is added, whereas Bukkit's strikeLightning
        // returns the LightningStrike it spawns.
        for (Entity e : getNearbyEntities(loc, 3, 3, 3)) if (e instanceof LivingEntity le) le.damage(5.0);
    }

    /** The first non-air, non-liquid block along the ray, with the face it was entered through. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        Vector d = direction.clone().normalize();
        double ox = start.getX(), oy = start.getY(), oz = start.getZ(), dx = d.getX(), dy = d.getY(), dz = d.getZ();
        int bx = start.getBlockX(), by = start.getBlockY(), bz = start.getBlockZ();
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? bx + 1 - ox : ox - bx) / Math.abs(dx);
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? by + 1 - oy : oy - by) / Math.abs(dy);
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? bz + 1 - oz : oz - bz) / Math.abs(dz);
        double t = 0;
        BlockFace face = null;
        while (t <= maxDistance) {
            Block b = getBlockAt(bx, by, bz);
            if (!b.getType().isAir() && !b.isLiquid()) return new RayTraceResult(new Vector(ox + dx * t, oy + dy * t, oz + dz * t), b, face);
            if (tx <= ty && tx <= tz) {
                bx += sx; t = tx; tx += 1 / Math.abs(dx); face = sx > 0 ? BlockFace.WEST : BlockFace.EAST;
            } else if (ty <= tz) {
                by += sy; t = ty; ty += 1 / Math.abs(dy); face = sy > 0 ? BlockFace.DOWN : BlockFace.UP;
            } else {
                bz += sz; t = tz; tz += 1 / Math.abs(dz); face = sz > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
            }
        }
        return null;
    }

    /** Particles are not modelled. */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) { }

    /** Sounds are not modelled. */
    public void playSound(Location location, Sound sound, float volume, float pitch) { }

    @Override public String toString() { return "CraftWorld{name=" + name + "}"; }
}
