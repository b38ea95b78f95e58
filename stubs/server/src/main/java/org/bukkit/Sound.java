// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit;

/** Stand-in for the Bukkit API type of the same name. */
public enum Sound {
    ENTITY_BLAZE_SHOOT, ENTITY_ENDER_DRAGON_GROWL, ENTITY_WITHER_AMBIENT, ITEM_CROSSBOW_LOADING_END
}
