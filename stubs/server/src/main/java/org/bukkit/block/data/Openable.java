package org.bukkit.block.data;

/** Stand-in for the Bukkit API type of the same name. */
public interface Openable extends BlockData {
    boolean isOpen();

    void setOpen(boolean open);
}
