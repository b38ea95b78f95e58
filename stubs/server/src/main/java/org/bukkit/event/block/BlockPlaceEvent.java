// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Stand-in for the Bukkit API type of the same name. */
public class BlockPlaceEvent extends BlockEvent implements org.bukkit.event.Cancellable {
    protected final Player player;
    protected final ItemStack itemInHand;
    protected final BlockState replacedBlockState;
    private boolean cancel;

    /**
     * placedAgainst, canBuild and hand are ignored here, while Bukkit keeps them for
     * getBlockAgainst, canBuild and getHand.
     */
    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst, ItemStack itemInHand,
                           Player thePlayer, boolean canBuild, EquipmentSlot hand) {
        super(placedBlock);
        this.player = thePlayer;
        this.itemInHand = itemInHand;
        this.replacedBlockState = replacedBlockState;
    }

    public BlockState getBlockReplacedState() { return replacedBlockState; }

    public Player getPlayer() { return player; }

    public Block getBlockPlaced() { return getBlock(); }

    public ItemStack getItemInHand() { return itemInHand; }

    @Override public boolean isCancelled() { return cancel; }

    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
