// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.block;

import java.util.Map;

import org.bukkit.World;
import org.bukkit.inventory.Inventory;

/**
 * Stand-in for the Bukkit API type of the same name. A chest beside a chest of the same type forms a double chest:
 * both halves then share one 54-slot inventory (left half = slots 0-26) held by a {@link DoubleChest}.
 */
public class Chest extends Container {
    private static final BlockFace[] SIDES = {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    Chest(Block block) { super(block); }

    @Override public Inventory getInventory() {
        Block me = getBlock();
        Map<Long, Inventory> invs = me.getWorld().containerInventories();
        Inventory mine = invs.get(key(me));
        if (mine != null && mine.getSize() == 54) return mine;
        for (BlockFace f : SIDES) {
            Block other = me.getRelative(f);
            if (other.getType() != getType()) continue;
            Inventory theirs = invs.get(key(other));
            if (theirs != null && theirs.getSize() == 54) continue; // already half of another double chest
            // Pairs with any chest of the same type on any side and makes the one with the lower x
            // or z the left half, while Bukkit pairs only chests whose block data says so and
            // sides them by facing.
            boolean meLeft = me.getX() < other.getX() || me.getZ() < other.getZ();
            Chest left = meLeft ? this : new Chest(other), right = meLeft ? new Chest(other) : this;
            Inventory l = left.blockInventory(), r = right.blockInventory();
            Inventory big = new Inventory(new DoubleChest(left, right), 54, "Large Chest");
            for (int i = 0; i < 27; i++) {
                big.setItem(i, l.getItem(i));
                big.setItem(27 + i, r.getItem(i));
            }
            invs.put(key(me), big);
            invs.put(key(other), big);
            return big;
        }
        return blockInventory();
    }

    /** This half's inventory (the shared one while paired). */
    public Inventory getBlockInventory() { return blockInventory(); }

    static long key(Block b) { return World.key(b.getX(), b.getY(), b.getZ()); }
}
