// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

/** Stand-in for the Bukkit API type of the same name. */
public interface MapMeta extends ItemMeta {
    void setMapView(MapView view);
    void setMapId(int id);
    int getMapId();
}
