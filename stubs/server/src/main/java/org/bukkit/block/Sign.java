// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.block;

import org.bukkit.Material;

/** Stand-in for the Bukkit API type of the same name: a sign's four lines of text. */
public class Sign extends BlockState {
    Sign(Block block) {
        super(block);
        if (!(tile instanceof String[])) tile = new String[]{"", "", "", ""};
    }

    Sign(Material material) {
        super(material);
        tile = new String[]{"", "", "", ""};
    }

    public String getLine(int index) { return ((String[]) tile)[index]; }

    public void setLine(int index, String line) { ((String[]) tile)[index] = line == null ? "" : line; }
}
