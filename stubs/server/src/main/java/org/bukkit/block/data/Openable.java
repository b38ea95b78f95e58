// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.block.data;

/** Stand-in for the Bukkit API type of the same name. */
public interface Openable extends BlockData {
    boolean isOpen();

    void setOpen(boolean open);
}
