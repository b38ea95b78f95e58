// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.World;
import org.bukkit.entity.Player;

/** Stand-in for the Bukkit API type of the same name: a map id with its renderers. */
public class MapView {
    private final int id;
    private final World world;
    private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();
    /**
     * One canvas serves every renderer and every player here, unlike Bukkit, which keeps a canvas
     * per renderer and, for contextual renderers, per player.
     */
    private final MapCanvas canvas = new MapCanvas();
    private boolean trackingPosition = true, unlimitedTracking;

    public MapView(int id, World world) {
        this.id = id;
        this.world = world;
    }

    public int getId() { return id; }

    public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }

    public void addRenderer(MapRenderer renderer) { if (!renderers.contains(renderer)) renderers.add(renderer); }

    public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }

    public void setTrackingPosition(boolean trackingPosition) { this.trackingPosition = trackingPosition; }

    public void setUnlimitedTracking(boolean unlimited) { unlimitedTracking = unlimited; }

    /** Stand-in internal: what the server does when a player views the map: every renderer draws on the canvas. */
    public MapCanvas render(Player player) {
        for (MapRenderer r : renderers) r.render(this, canvas, player);
        return canvas;
    }
}
