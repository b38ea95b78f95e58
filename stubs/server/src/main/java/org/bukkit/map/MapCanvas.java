// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.map;

import java.awt.Image;
import java.awt.image.BufferedImage;

/** Stand-in for the Bukkit API type of the same name: a 128x128 picture (kept as RGB, not the map palette). */
public class MapCanvas {
    private final int[] pixels = new int[128 * 128];

    MapCanvas() { }

    public java.awt.Color getPixelColor(int x, int y) { return new java.awt.Color(pixels[y * 128 + x], true); }

    public void drawImage(int x, int y, Image image) {
        BufferedImage img = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        img.getGraphics().drawImage(image, 0, 0, null);
        for (int i = 0; i < img.getWidth(); i++) {
            for (int j = 0; j < img.getHeight(); j++) {
                int px = x + i, py = y + j;
                if (px >= 0 && px < 128 && py >= 0 && py < 128) pixels[py * 128 + px] = img.getRGB(i, j);
            }
        }
    }
}
