// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit;

/** Stand-in for the Bukkit API type of the same name: an RGB colour. */
public final class Color {
    /**
     * Only RED exists; Bukkit also builds colours with fromRGB.
     */
    public static final Color RED = new Color(0xFF0000);

    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    @Override public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }

    @Override public int hashCode() { return rgb; }

    @Override public String toString() { return "Color:[rgb0x" + Integer.toHexString(rgb).toUpperCase() + "]"; }
}
