// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.block.data;

import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Switch;

/**
 * Stand-in runtime class (not Bukkit API): the block data the stand-in world stores. The subclass, picked per
 * material, decides which Bukkit data interfaces a block answers to (beds, switches, doors/gates, plates, facing blocks).
 */
public class BlockDataImpl implements BlockData {
    private static final Set<String> FACING = Set.of("CHEST", "TRAPPED_CHEST", "ENDER_CHEST", "HOPPER", "FURNACE", "SMOKER",
            "BLAST_FURNACE", "DISPENSER", "DROPPER", "PISTON", "STICKY_PISTON", "LADDER", "WALL_TORCH", "BARREL", "ANVIL",
            "LECTERN", "LOOM", "STONECUTTER", "GRINDSTONE", "CAMPFIRE", "SOUL_CAMPFIRE", "END_ROD", "BELL");

    private final Material material;
    private final String props;
    private BlockFace facing;
    private boolean open, powered;
    private Bed.Part part = Bed.Part.FOOT;

    private BlockDataImpl(Material material, String props) {
        this.material = material;
        this.props = props;
        this.facing = material == Material.HOPPER ? BlockFace.DOWN : material == Material.END_ROD ? BlockFace.UP : BlockFace.NORTH;
    }

    /** The default data of a material, of the kind that material has. */
    public static BlockDataImpl of(Material m) {
        String n = m.name();
        if (n.endsWith("_BED")) return new BedData(m);
        if (m == Material.LEVER || n.endsWith("_BUTTON")) return new SwitchData(m);
        if (n.endsWith("_DOOR") || n.endsWith("_TRAPDOOR") || n.endsWith("_FENCE_GATE")) return new GateData(m);
        if (n.endsWith("_PRESSURE_PLATE") && !n.contains("WEIGHTED")) return new PowerableData(m);
        if (FACING.contains(n) || n.endsWith("_STAIRS") || n.endsWith("_WALL_SIGN") || n.endsWith("_WALL_TORCH")) return new DirectionalData(m);
        return new BlockDataImpl(m, "");
    }

    /** Parses Bukkit's string form, e.g. {@code minecraft:oak_door[facing=east,open=true]}; unmodelled properties are ignored. */
    public static BlockDataImpl parse(String s) {
        int br = s.indexOf('[');
        Material m = Material.matchMaterial(br < 0 ? s.trim() : s.substring(0, br).trim());
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Could not parse data: " + s);
        BlockDataImpl d = of(m);
        if (br >= 0) {
            for (String kv : s.substring(br + 1, s.lastIndexOf(']') < br ? s.length() : s.lastIndexOf(']')).split(",")) {
                String[] p = kv.split("=", 2);
                // A key this material does not model is skipped without error, so a property the
                // block does not have at all is ignored here too, while Bukkit's createBlockData
                // rejects it with IllegalArgumentException.
                if (p.length < 2 || !("," + d.props + ",").contains("," + p[0].trim() + ",")) continue;
                String v = p[1].trim().toUpperCase(Locale.ROOT);
                switch (p[0].trim()) {
                    case "facing" -> d.facing = BlockFace.valueOf(v);
                    case "open" -> d.open = Boolean.parseBoolean(v);
                    case "powered" -> d.powered = Boolean.parseBoolean(v);
                    case "part" -> d.part = Bed.Part.valueOf(v);
                    default -> { }
                }
            }
        }
        return d;
    }

    public Material getMaterial() { return material; }

    public BlockDataImpl copy() {
        BlockDataImpl c = of(material);
        c.facing = facing;
        c.open = open;
        c.powered = powered;
        c.part = part;
        return c;
    }

    /**
     * Only the modelled properties appear, in the order listed in props, so a door gives
     * minecraft:oak_door[facing=north,open=false,powered=false]; Bukkit's string lists every
     * property of the block state, such as a door's half and hinge.
     */
    @Override public String getAsString() {
        StringBuilder sb = new StringBuilder("minecraft:").append(material.name().toLowerCase(Locale.ROOT));
        if (props.isEmpty()) return sb.toString();
        sb.append('[');
        for (String p : props.split(",")) {
            Object v = switch (p) {
                case "facing" -> facing;
                case "open" -> open;
                case "powered" -> powered;
                default -> part;
            };
            sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(p).append('=').append(v.toString().toLowerCase(Locale.ROOT));
        }
        return sb.append(']').toString();
    }

    public BlockFace getFacing() { return facing; }

    public void setFacing(BlockFace facing) { this.facing = facing; }

    public boolean isOpen() { return open; }

    public void setOpen(boolean open) { this.open = open; }

    public boolean isPowered() { return powered; }

    public void setPowered(boolean powered) { this.powered = powered; }

    public Bed.Part getPart() { return part; }

    public void setPart(Bed.Part part) { this.part = part; }

    @Override public boolean equals(Object o) { return o instanceof BlockDataImpl d && d.getAsString().equals(getAsString()); }

    @Override public int hashCode() { return getAsString().hashCode(); }

    @Override public String toString() { return "BlockData{" + getAsString() + "}"; }

    static final class DirectionalData extends BlockDataImpl implements Directional {
        DirectionalData(Material m) { super(m, "facing"); }
    }

    static final class BedData extends BlockDataImpl implements Bed {
        BedData(Material m) { super(m, "facing,part"); }
    }

    static final class SwitchData extends BlockDataImpl implements Switch {
        SwitchData(Material m) { super(m, "facing,powered"); }
    }

    static final class GateData extends BlockDataImpl implements Openable, Directional, Powerable {
        GateData(Material m) { super(m, "facing,open,powered"); }
    }

    static final class PowerableData extends BlockDataImpl implements Powerable {
        PowerableData(Material m) { super(m, "powered"); }
    }
}
