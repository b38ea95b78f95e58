// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.BlockDataImpl;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Stand-in for the Bukkit API type of the same name: a live handle on one position of a world's block map. */
public class Block {
    private static final java.util.Set<String> CONTAINERS = java.util.Set.of("BARREL", "DISPENSER", "DROPPER", "FURNACE",
            "SMOKER", "BLAST_FURNACE", "BREWING_STAND", "SHULKER_BOX");
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public Location getLocation() { return new Location(world, x, y, z); }

    public Material getType() { return world.dataAt(x, y, z).getMaterial(); }

    public void setType(Material type) { setType(type, true); }

    /**
     * Ignores applyPhysics and never runs neighbour updates, unlike Bukkit, which applies physics
     * when it is true.
     */
    public void setType(Material type, boolean applyPhysics) { world.setDataAt(x, y, z, BlockDataImpl.of(type)); }

    public BlockData getBlockData() { return world.dataAt(x, y, z).copy(); }

    public void setBlockData(BlockData data) { setBlockData(data, true); }

    public void setBlockData(BlockData data, boolean applyPhysics) { world.setDataAt(x, y, z, ((BlockDataImpl) data).copy()); }

    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    public Block getRelative(int modX, int modY, int modZ) { return new Block(world, x + modX, y + modY, z + modZ); }

    /** What breaking the block with the tool drops: silk touch keeps the block, ores give their item, stone gives cobblestone. */
    public Collection<ItemStack> getDrops(ItemStack tool) {
        // Ignores whether the tool can harvest the block and any fortune, so stone gives
        // cobblestone even by hand and each ore gives one item; Bukkit returns nothing for a wrong
        // tool and otherwise uses loot tables.
        Material m = getType();
        List<ItemStack> out = new ArrayList<>();
        if (m.isAir() || isLiquid() || !m.isItem()) return out;
        if (tool != null && tool.containsEnchantment(Enchantment.SILK_TOUCH)) {
            out.add(new ItemStack(m, 1));
            return out;
        }
        String n = m.name().replace("DEEPSLATE_", "");
        if (n.contains("GLASS") || n.endsWith("_LEAVES")) return out;
        Material drop = switch (n) {
            case "STONE" -> Material.COBBLESTONE;
            case "GRASS_BLOCK" -> Material.DIRT;
            case "COAL_ORE" -> Material.COAL;
            case "IRON_ORE" -> Material.RAW_IRON;
            case "GOLD_ORE" -> Material.RAW_GOLD;
            case "COPPER_ORE" -> Material.RAW_COPPER;
            case "DIAMOND_ORE" -> Material.DIAMOND;
            case "EMERALD_ORE" -> Material.EMERALD;
            case "LAPIS_ORE" -> Material.LAPIS_LAZULI;
            case "REDSTONE_ORE" -> Material.REDSTONE;
            default -> m;
        };
        out.add(new ItemStack(drop, 1));
        return out;
    }

    /** Breaks the block like a player would: its drops and any container contents fall at the block. */
    public boolean breakNaturally(ItemStack tool) {
        if (getType().isAir()) return false;
        List<ItemStack> drops = new ArrayList<>(getDrops(tool));
        Inventory inv = world.containerInventories().get(World.key(x, y, z));
        if (inv != null) for (ItemStack it : inv.getContents()) if (it != null) drops.add(it);
        setType(Material.AIR);
        Location at = getLocation().add(0.5, 0.5, 0.5);
        for (ItemStack d : drops) world.dropItemNaturally(at, d);
        return true;
    }

    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA || getType() == Material.BUBBLE_COLUMN; }

    /** No collision: non-solid materials, and open fence gates. */
    public boolean isPassable() {
        BlockDataImpl d = world.dataAt(x, y, z);
        // Decided by Material.isSolid and the fence-gate case, not by the collision shape that
        // Bukkit checks.
        return !d.getMaterial().isSolid() || d.getMaterial().name().endsWith("_FENCE_GATE") && d.isOpen();
    }

    /** A snapshot of the block; chests, hoppers and other containers give their container state. */
    public BlockState getState() {
        String n = getType().name();
        if (n.equals("CHEST") || n.equals("TRAPPED_CHEST")) return new Chest(this);
        if (n.equals("HOPPER")) return new Hopper(this);
        if (n.equals("SPAWNER")) return new CreatureSpawner(this);
        if (n.endsWith("_SIGN")) return new Sign(this);
        if (CONTAINERS.contains(n) || n.endsWith("SHULKER_BOX")) return new Container(this) { };
        // Beacons, beds, heads and other block entities fall through to a plain BlockState, where
        // Bukkit gives their own state types.
        return new BlockState(this);
    }

    /** Stand-in internal: whether blocks of this material carry a block entity (Bukkit's tile entities). */
    public static boolean isTileEntity(Material m) {
        String n = m.name();
        return CONTAINERS.contains(n) || n.endsWith("CHEST") || n.endsWith("SHULKER_BOX") || n.endsWith("_BED") || n.endsWith("_SIGN")
                || n.endsWith("_HEAD") || n.equals("HOPPER") || n.equals("SPAWNER") || n.equals("BEACON") || n.equals("LECTERN")
                || n.equals("BELL") || n.endsWith("CAMPFIRE") || n.equals("ENCHANTING_TABLE") || n.equals("CONDUIT");
    }

    @Override public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }

    @Override public int hashCode() { return Objects.hash(world.getName(), x, y, z); }

    @Override public String toString() {
        return "Block{world=" + world.getName() + ",x=" + x + ",y=" + y + ",z=" + z + ",type=" + getType() + "}";
    }
}
