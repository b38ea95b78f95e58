// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit;

import java.util.regex.Pattern;

/** Stand-in for the Bukkit API type of the same name: colour-code helpers. */
public enum ChatColor {
    /**
     * Only YELLOW exists here; Bukkit's enum has every colour and format code.
     */
    YELLOW('e');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override public String toString() { return "\u00A7" + code; }

    private static final Pattern STRIP = Pattern.compile("(?i)\u00A7[0-9A-FK-ORX]");

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] b = text.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(b[i + 1]) > -1) {
                b[i] = '\u00A7';
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }

    public static String stripColor(String input) {
        return input == null ? null : STRIP.matcher(input).replaceAll("");
    }
}
