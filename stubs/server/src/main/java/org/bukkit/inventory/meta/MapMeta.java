package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

/** Stand-in for the Bukkit API type of the same name. */
public interface MapMeta extends ItemMeta {
    boolean hasMapView();
    MapView getMapView();
    void setMapView(MapView view);
    void setMapId(int id);
}
