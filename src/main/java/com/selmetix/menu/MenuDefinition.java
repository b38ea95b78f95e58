/*
 * Immutable template for one menu, built from values that have already been parsed. The
 * constructor clamps sizes and copies each list and map, so later changes to the caller's
 * collections don't reach it. The nested MenuSlot holds one slot's item appearance, its click
 * commands and an optional image. A menu is either a chest of slots or a grid of image tiles with
 * one shared command list.
 */
package com.selmetix.menu;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 一个菜单模板。 */
public final class MenuDefinition {

    private final String id;
    private final String title;
    private final int rows;
    private final String command;
    private final List<String> aliases;
    private final Map<Integer, MenuSlot> slots;
    /** chest（默认）/ image */
    private final String type;
    private final String imageUrl;
    private final int imageCols;
    private final int imageRows;
    /** 图片菜单的点击命令 */
    private final List<String> imageCommands;

    public MenuDefinition(String id, String title, int rows, String command,
                          List<String> aliases, Map<Integer, MenuSlot> slots,
                          String type, String imageUrl, int imageCols, int imageRows,
                          List<String> imageCommands) {
        this.id = id;
        this.title = title;
        // Rows are clamped to 1..6 so that rows * 9 is a valid chest size from 9 to 54. For
        // example, 0 becomes 1 and 10 becomes 6.
        this.rows = Math.max(1, Math.min(6, rows));
        this.command = command;
        this.aliases = aliases == null ? List.of() : List.copyOf(aliases);
        // Copying into a LinkedHashMap before wrapping it keeps the slots in the order they were
        // given.
        this.slots = slots == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(slots));
        // A blank or null type falls back to a chest.
        this.type = (type == null || type.isBlank()) ? "chest" : type;
        this.imageUrl = imageUrl;
        // The image grid is limited to at most 4 by 4, which is 16 tiles and fits in a two-row
        // chest of 18 slots.
        this.imageCols = Math.max(1, Math.min(4, imageCols));
        this.imageRows = Math.max(1, Math.min(4, imageRows));
        this.imageCommands = imageCommands == null ? List.of() : List.copyOf(imageCommands);
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public int getRows() { return rows; }
    public String getCommand() { return command; }
    public List<String> getAliases() { return aliases; }
    public Map<Integer, MenuSlot> getSlots() { return slots; }
    public String getType() { return type; }
    /**
     * Any type other than "image", compared case-insensitively, is handled as a chest.
     */
    public boolean isImageMenu() { return "image".equalsIgnoreCase(type); }
    public String getImageUrl() { return imageUrl; }
    public int getImageCols() { return imageCols; }
    public int getImageRows() { return imageRows; }
    public List<String> getImageCommands() { return imageCommands; }

    public static final class MenuSlot {
        private final String material;
        private final String name;
        private final List<String> lore;
        private final int amount;
        private final boolean glow;
        private final List<String> commands;
        private final String imageUrl;
        private final int imageSize;

        public MenuSlot(String material, String name, List<String> lore, int amount,
                        boolean glow, List<String> commands, String imageUrl, int imageSize) {
            this.material = material;
            this.name = name;
            this.lore = lore == null ? List.of() : List.copyOf(lore);
            // The stack amount is clamped to 1..64.
            this.amount = Math.max(1, Math.min(64, amount));
            this.glow = glow;
            this.commands = commands == null ? List.of() : List.copyOf(commands);
            this.imageUrl = imageUrl;
            // A size of zero or less means 128, and anything else is clamped to 16..128. For
            // example, 200 becomes 128 and 8 becomes 16.
            this.imageSize = Math.max(16, Math.min(128, imageSize <= 0 ? 128 : imageSize));
        }

        public String getMaterial() { return material; }
        public String getName() { return name; }
        public List<String> getLore() { return lore; }
        public int getAmount() { return amount; }
        public boolean isGlow() { return glow; }
        public List<String> getCommands() { return commands; }
        public String getImageUrl() { return imageUrl; }
        public int getImageSize() { return imageSize; }
        public boolean hasImage() { return imageUrl != null && !imageUrl.isBlank(); }
    }
}
