package org.bukkit.block.data;

/** Stand-in for the Bukkit API type of the same name. */
public interface Powerable extends BlockData {
    boolean isPowered();

    void setPowered(boolean powered);
}
