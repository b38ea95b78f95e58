// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.map;

import org.bukkit.entity.Player;

/** Stand-in for the Bukkit API type of the same name: draws onto a map's canvas. */
public abstract class MapRenderer {
    private final boolean contextual;

    public MapRenderer() { this(false); }

    public MapRenderer(boolean contextual) { this.contextual = contextual; }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
