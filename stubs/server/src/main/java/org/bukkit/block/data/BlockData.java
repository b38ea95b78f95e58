// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.block.data;

/** Stand-in for the Bukkit API type of the same name. */
public interface BlockData {
    String getAsString();

    /** Stand-in internal: Bukkit.createBlockData(String). */
    static BlockData parse(String data) { return BlockDataImpl.parse(data); }
}
