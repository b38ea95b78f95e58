// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit;

/** Stand-in for the Bukkit API type of the same name. */
public enum Particle {
    FLAME, END_ROD, DUST;

    /** Stand-in for the Bukkit API type of the same name: colour and size of a dust particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            // A null colour is simply stored here, whereas Bukkit rejects it.
            this.color = color;
            this.size = size;
        }
    }
}
