/*
 * Keeps a registry of menu definitions keyed by lower-cased id. Each reload fills it from the
 * cloud data store's "menus" JSON and falls back to the modules.menus.items config section only
 * when the JSON yields no menu. After loading, reload drops the commands it registered before and
 * registers a command for each menu's command and aliases, then preloads slot and tile images.
 * buildItem turns a slot into an ItemStack, and runActions carries out a clicked slot's command
 * lines. Registered commands look up their menu by id at run time, so they always see the menus
 * from the latest reload.
 */
package com.selmetix.menu;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Loads menus from cloud {@code menus} JSON (highest priority) and falls back to
 * config.yml.
 */
public final class MenuManager {

    private final SelmeTix plugin;
    private final MenuImageService images;
    /**
     * Keyed by lower-cased id. Insertion order is kept, so byCommand checks menus in load order
     * and the first match wins.
     */
    private final Map<String, MenuDefinition> menus = new LinkedHashMap<>();
    /**
     * Labels this manager put into the command map, including the "selmetix:" prefixed ones, so
     * the next rebind can remove exactly these.
     */
    private final List<String> dynamicCmdNames = new ArrayList<>();
    /**
     * Reset from config at each reload, then overwritten by the JSON "enabled" value or by the
     * config section's own flag.
     */
    private boolean enabled = true;

    /**
     * reload runs here, so commands are registered and images are queued as soon as the manager is
     * built.
     */
    public MenuManager(SelmeTix plugin) {
        this.plugin = plugin;
        this.images = new MenuImageService(plugin);
        reload();
    }

    public MenuImageService images() {
        return images;
    }

    public boolean enabled() {
        // Both the local flag and the plugin's "menus" module switch must be on.
        return enabled && plugin.moduleActive("menus");
    }

    public MenuDefinition get(String id) {
        if (id == null) return null;
        // Lookup is case-insensitive because put stores ids lower-cased, so "Shop" and "shop" find
        // the same menu.
        return menus.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * For each menu in load order, the command is checked first, then the aliases, then the id. If
     * menu A has alias "b" and a later menu has id "b", then "b" returns A.
     */
    public MenuDefinition byCommand(String label) {
        if (label == null) return null;
        String low = label.toLowerCase(Locale.ROOT);
        for (MenuDefinition m : menus.values()) {
            if (m.getCommand().equalsIgnoreCase(low)) return m;
            for (String a : m.getAliases()) {
                if (a.equalsIgnoreCase(low)) return m;
            }
            if (m.getId().equalsIgnoreCase(low)) return m;
        }
        return null;
    }

    public Map<String, MenuDefinition> all() {
        // Returns the live map, so callers see the next reload's contents through the same
        // reference.
        return menus;
    }

    /**
     * Steps run in order: clear, read the flag, parse JSON, fall back to config, rebind commands,
     * then preload images. Rebinding after loading makes the registered labels match the final
     * menu set.
     */
    public synchronized void reload() {
        menus.clear();
        enabled = plugin.getConfig().getBoolean("modules.menus.enabled", true);
        // Without a data store the JSON is "", which counts as blank, so only config.yml is used.
        String json = plugin.getCloudDataStore() != null ? plugin.getCloudDataStore().get("menus") : "";
        if (json != null && !json.isBlank()) {
            try {
                parseJsonMenus(json);
            } catch (Exception ex) {
                plugin.getLogger().warning("读取 menus 失败: " + ex.getMessage());
            }
        }
        if (menus.isEmpty()) {
            loadFromConfigYml();
        }
        rebindCommands();
        for (MenuDefinition m : menus.values()) {
            // Image menus get their picture preloaded as a cols-by-rows grid of tiles.
            if (m.isImageMenu() && m.getImageUrl() != null) {
                images.preloadTiles(m.getImageUrl(), m.getImageCols(), m.getImageRows());
            }
            for (MenuDefinition.MenuSlot s : m.getSlots().values()) {
                if (s.hasImage()) images.preload(s.getImageUrl(), s.getImageSize(), 1, 1);
            }
        }
        plugin.getLogger().info("Menus loaded: " + menus.size());
    }

    /** Apply a full JSON payload (from sync) then reload from data store. */
    public void applySyncJson(String menusObjectJson) {
        if (plugin.getCloudDataStore() != null) {
            plugin.getCloudDataStore().putJson("menus", menusObjectJson);
        }
        reload();
    }

    private void loadFromConfigYml() {
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("modules.menus");
        if (root == null) return;
        // Overrides the flag read in reload with this section's own "enabled" value.
        enabled = root.getBoolean("enabled", true);
        // Support map-style
        ConfigurationSection items = root.getConfigurationSection("items");
        if (items != null) {
            for (String key : items.getKeys(false)) {
                ConfigurationSection s = items.getConfigurationSection(key);
                if (s != null) addFromSection(s);
            }
        }
    }

    /**
     * Builds one menu from a config section. Each image key reads the underscore spelling first
     * and uses the hyphen spelling as its default. A section without "id" becomes "menu", so two
     * such sections replace each other in put.
     */
    private void addFromSection(ConfigurationSection s) {
        String id = s.getString("id", "menu");
        String title = s.getString("title", "菜单");
        int rows = s.getInt("rows", 3);
        String command = s.getString("command", id);
        List<String> aliases = s.getStringList("aliases");
        Map<Integer, MenuDefinition.MenuSlot> slots = new LinkedHashMap<>();
        ConfigurationSection slotsSec = s.getConfigurationSection("slots");
        if (slotsSec != null) {
            for (String sk : slotsSec.getKeys(false)) {
                ConfigurationSection ss = slotsSec.getConfigurationSection(sk);
                if (ss == null) continue;
                try {
                    // A slot key that is not an integer throws here, and that slot is skipped.
                    int slot = Integer.parseInt(sk);
                    slots.put(slot, new MenuDefinition.MenuSlot(
                            ss.getString("material", "STONE"),
                            ss.getString("name", ""),
                            ss.getStringList("lore"),
                            ss.getInt("amount", 1),
                            ss.getBoolean("glow", false),
                            ss.getStringList("commands"),
                            ss.getString("image_url", ss.getString("image-url", "")),
                            ss.getInt("image_size", ss.getInt("image-size", 128))));
                } catch (Exception ignored) {}
            }
        }
        put(new MenuDefinition(id, title, rows, command, aliases, slots,
                s.getString("type", "chest"),
                s.getString("image_url", s.getString("image-url", "")),
                s.getInt("image_cols", s.getInt("image-cols", 2)),
                s.getInt("image_rows", s.getInt("image-rows", 2)),
                s.getStringList("image_commands")));
    }

    /** Minimal JSON parsing for the menu shape (no external JSON lib). */
    private void parseJsonMenus(String json) {
        // Very small parser based on indexOf and bracket depth scanning.
        Boolean en = findBool(json, "enabled");
        if (en != null) enabled = en;
        plugin.getConfig().set("modules.menus.enabled", enabled);

        int itemsIdx = json.indexOf("\"items\"");
        if (itemsIdx < 0) return;
        int arrStart = json.indexOf('[', itemsIdx);
        if (arrStart < 0) return;
        // depth 1 means directly inside the items array. For
        // `"items":[{"id":"a","slots":{"0":{}}}]`, '[' goes 0→1, the menu '{' starts at depth 1
        // and goes to 2, the nested braces go 3→4→3→2, and the final '}' returns to 1 and triggers
        // parseOneMenu. The ']' then brings depth to 0 and stops the scan.
        int depth = 0;
        int objStart = -1;
        for (int i = arrStart; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '[' || c == '{') {
                if (c == '{' && depth == 1) objStart = i;
                depth++;
            } else if (c == ']' || c == '}') {
                depth--;
                if (c == '}' && depth == 1 && objStart >= 0) {
                    parseOneMenu(json.substring(objStart, i + 1));
                    objStart = -1;
                }
                if (c == ']' && depth == 0) break;
            }
        }
    }

    /**
     * A menu needs a non-blank id. Title defaults to the id, command to the id, rows to 3 and type
     * to "chest".
     */
    private void parseOneMenu(String obj) {
        String id = findString(obj, "id");
        if (id == null || id.isBlank()) return;
        String title = findString(obj, "title");
        if (title == null) title = id;
        Integer rows = findInt(obj, "rows");
        String command = findString(obj, "command");
        if (command == null || command.isBlank()) command = id;
        List<String> aliases = findStringArray(obj, "aliases");

        Map<Integer, MenuDefinition.MenuSlot> slots = new LinkedHashMap<>();
        // slots: { "0": {...}, ... } — parse object after "slots":
        String slotsObj = extractObject(obj, "slots");
        if (slotsObj != null) {
            // Starts at 1 to skip the opening brace. Each pass takes the next quoted key, finds
            // the '{' after it and brace-matches to its '}'. It resumes after that '}', so quoted
            // keys inside a slot body are not read as slot keys.
            int pos = 1;
            while (pos < slotsObj.length()) {
                int q1 = slotsObj.indexOf('"', pos);
                if (q1 < 0) break;
                int q2 = slotsObj.indexOf('"', q1 + 1);
                if (q2 < 0) break;
                String key = slotsObj.substring(q1 + 1, q2);
                int brace = slotsObj.indexOf('{', q2);
                if (brace < 0) break;
                int d = 0;
                int end = -1;
                for (int i = brace; i < slotsObj.length(); i++) {
                    if (slotsObj.charAt(i) == '{') d++;
                    else if (slotsObj.charAt(i) == '}') {
                        d--;
                        if (d == 0) {
                            end = i;
                            break;
                        }
                    }
                }
                // An unbalanced slot body stops the scan, and the slots parsed so far are kept.
                if (end < 0) break;
                String slotJson = slotsObj.substring(brace, end + 1);
                try {
                    // Non-numeric keys throw and are skipped.
                    int slot = Integer.parseInt(key);
                    slots.put(slot, new MenuDefinition.MenuSlot(
                            or(findString(slotJson, "material"), "STONE"),
                            or(findString(slotJson, "name"), ""),
                            findStringArray(slotJson, "lore"),
                            findInt(slotJson, "amount") == null ? 1 : findInt(slotJson, "amount"),
                            Boolean.TRUE.equals(findBool(slotJson, "glow")),
                            findStringArray(slotJson, "commands"),
                            or(findString(slotJson, "image_url"), ""),
                            findInt(slotJson, "image_size") == null ? 128 : findInt(slotJson, "image_size")));
                } catch (Exception ignored) {}
                pos = end + 1;
            }
        }
        String type = or(findString(obj, "type"), "chest");
        // The slots body is removed before searching, so a slot's image_url is never taken as the
        // menu's picture.
        String imageUrl = or(findString(slotsObj == null ? obj : obj.replace(slotsObj, ""), "image_url"), "");
        int ic = findInt(obj, "image_cols") == null ? 2 : findInt(obj, "image_cols");
        int ir = findInt(obj, "image_rows") == null ? 2 : findInt(obj, "image_rows");
        put(new MenuDefinition(id, title, rows == null ? 3 : rows, command, aliases, slots,
                type, imageUrl, ic, ir, findStringArray(obj, "image_commands")));
    }

    private void put(MenuDefinition def) {
        // A later menu with the same id, in any letter case, replaces the earlier one.
        menus.put(def.getId().toLowerCase(Locale.ROOT), def);
    }

    // ---- Item building ----

    public ItemStack buildItem(MenuDefinition.MenuSlot slot) {
        // Image slots become map items carrying the slot's name and coloured lore. If
        // createMapItem returns null, the normal material path below is used.
        if (slot.hasImage()) {
            ItemStack map = images.createMapItem(slot.getImageUrl(), slot.getImageSize(), slot.getName());
            if (map != null) {
                ItemMeta meta = map.getItemMeta();
                if (meta != null && !slot.getLore().isEmpty()) {
                    List<String> lore = new ArrayList<>();
                    for (String line : slot.getLore()) lore.add(MessageUtil.color(line));
                    meta.setLore(lore);
                    map.setItemMeta(meta);
                }
                return map;
            }
        }
        Material mat;
        try {
            // Material names are upper-cased, so "diamond" works. An unknown name falls back to
            // STONE.
            mat = Material.valueOf(slot.getMaterial().toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            mat = Material.STONE;
        }
        ItemStack stack = new ItemStack(mat, slot.getAmount());
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            if (slot.getName() != null && !slot.getName().isBlank()) {
                meta.setDisplayName(MessageUtil.color(slot.getName()));
            }
            if (!slot.getLore().isEmpty()) {
                List<String> lore = new ArrayList<>();
                for (String line : slot.getLore()) lore.add(MessageUtil.color(line));
                meta.setLore(lore);
            }
            // Glow adds a hidden enchantment so only the shimmer shows. If adding UNBREAKING
            // throws, LURE is tried instead, and if that throws too the item only gets the hide
            // flag.
            if (slot.isGlow()) {
                try {
                    meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                } catch (Throwable t) {
                    try { meta.addEnchant(Enchantment.LURE, 1, true); } catch (Throwable ignored) {}
                }
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            stack.setItemMeta(meta);
        }
        return stack;
    }

    // ---- Command execution ----

    public void runActions(Player player, MenuDefinition menu, MenuDefinition.MenuSlot slot) {
        if (slot == null) return;
        boolean keepOpen = false;
        for (String raw : slot.getCommands()) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            String low = line.toLowerCase(Locale.ROOT);
            if (low.equals("close") || low.equals("关闭")) {
                player.closeInventory();
                continue;
            }
            if (low.startsWith("open:") || low.startsWith("打开:")) {
                // For "open: shop", the id becomes "shop". An unknown id does nothing.
                String id = line.substring(line.indexOf(':') + 1).trim();
                MenuDefinition next = get(id);
                if (next != null) {
                    keepOpen = true;
                    Bukkit.getScheduler().runTask(plugin, () -> plugin.getMenuGui().open(player, next));
                }
                continue;
            }
            if (low.startsWith("message:") || low.startsWith("msg:") || low.startsWith("消息:")) {
                String msg = line.substring(line.indexOf(':') + 1).trim();
                MessageUtil.sendRaw(player, msg.replace("{player}", player.getName()));
                continue;
            }
            if (low.startsWith("console:") || low.startsWith("控制台:")) {
                // For "console: /give {player} diamond" clicked by Steve, the console runs "give
                // Steve diamond".
                String cmd = line.substring(line.indexOf(':') + 1).trim();
                cmd = cmd.replace("{player}", player.getName());
                if (cmd.startsWith("/")) cmd = cmd.substring(1);
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                continue;
            }
            if (low.startsWith("player:") || low.startsWith("玩家:")) {
                String cmd = line.substring(line.indexOf(':') + 1).trim();
                runAsPlayer(player, cmd);
                continue;
            }
            // raw: run as player
            runAsPlayer(player, line);
        }
    }

    private void runAsPlayer(Player player, String cmd) {
        // Only one leading slash is stripped, so "//wand" becomes "/wand".
        cmd = cmd.replace("{player}", player.getName());
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        player.performCommand(cmd);
    }

    /**
     * Previous registrations are removed first, so labels of deleted menus stop working. If no
     * command map can be found, nothing is registered again.
     */
    private void rebindCommands() {
        unregisterDynamics();
        CommandMap map = commandMap();
        if (map == null) return;
        for (MenuDefinition menu : menus.values()) {
            registerOne(map, menu.getCommand(), menu.getId());
            for (String a : menu.getAliases()) {
                registerOne(map, a, menu.getId());
            }
        }
    }

    /**
     * Blank names are skipped. The command keeps only the menu id and resolves it on each run, so
     * a reload that edits or removes the menu takes effect without re-registering.
     */
    private void registerOne(CommandMap map, String name, String menuId) {
        if (name == null || name.isBlank()) return;
        Command dyn = new Command(name) {
            @Override
            public boolean execute(CommandSender sender, String commandLabel, String[] args) {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage("仅玩家可用");
                    return true;
                }
                // While menus are disabled, the command does nothing and sends no message.
                if (!enabled()) return true;
                MenuDefinition def = get(menuId);
                if (def == null) {
                    MessageUtil.send(player, "&c菜单不存在。");
                    return true;
                }
                plugin.getMenuGui().open(player, def);
                return true;
            }
        };
        dyn.setDescription("SelmeTix menu: " + menuId);
        dyn.setUsage("/" + name);
        boolean plainTaken = map.register("selmetix", dyn);
        // register stores the command under the "selmetix:" prefixed label, and under the bare
        // label when that label is free. The prefixed form is always recorded, the bare form only
        // when this registration took it, so unregisterDynamics removes only this plugin's entries.
        if (plainTaken) dynamicCmdNames.add(name.toLowerCase(Locale.ROOT));
        dynamicCmdNames.add("selmetix:" + name.toLowerCase(Locale.ROOT));
    }

    private void unregisterDynamics() {
        if (dynamicCmdNames.isEmpty()) return;
        try {
            CommandMap map = commandMap();
            if (map == null) return;
            // Command registrations are removed by editing the knownCommands field that
            // SimpleCommandMap declares, through reflection, because the CommandMap interface
            // offers no way to unregister. Any failure is swallowed, and the menu commands from
            // before stay bound.
            Field field = SimpleCommandMap.class.getDeclaredField("knownCommands");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Command> known = (Map<String, Command>) field.get(map);
            for (String n : dynamicCmdNames) known.remove(n);
        } catch (Exception ignored) {
        }
        // The list is cleared even when reflective removal failed, so those entries are never
        // retried.
        dynamicCmdNames.clear();
    }

    /**
     * Uses Bukkit.getCommandMap when it is available. If that call throws, it reads the server
     * object's commandMap field by reflection, and it returns null when both fail.
     */
    private CommandMap commandMap() {
        try {
            return Bukkit.getCommandMap();
        } catch (Throwable t) {
            try {
                Field f = Bukkit.getServer().getClass().getDeclaredField("commandMap");
                f.setAccessible(true);
                return (CommandMap) f.get(Bukkit.getServer());
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Blank counts as missing, so "material": "" gives STONE.
     */
    private static String or(String a, String b) {
        return a == null || a.isBlank() ? b : a;
    }

    // ---- tiny JSON helpers ----

    private static String extractObject(String json, String key) {
        int idx = json.indexOf("\"" + key + "\"");
        if (idx < 0) return null;
        int brace = json.indexOf('{', idx);
        if (brace < 0) return null;
        int depth = 0;
        for (int i = brace; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{') depth++;
            else if (c == '}') {
                depth--;
                if (depth == 0) return json.substring(brace, i + 1);
            }
        }
        return null;
    }

    private static String findString(String json, String key) {
        // The key is placed in the pattern as is and the first match anywhere wins, including
        // inside nested objects. Only \", \\ and \n are unescaped.
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").matcher(json);
        if (!m.find()) return null;
        return m.group(1).replace("\\\"", "\"").replace("\\\\", "\\").replace("\\n", "\n");
    }

    private static Integer findInt(String json, String key) {
        // Only integers match. A number too large for int makes parseInt throw, and null is
        // returned.
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        if (!m.find()) return null;
        try { return Integer.parseInt(m.group(1)); } catch (Exception e) { return null; }
    }

    private static Boolean findBool(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(true|false)").matcher(json);
        if (!m.find()) return null;
        return Boolean.parseBoolean(m.group(1));
    }

    /**
     * Never returns null, so a missing key gives an empty list. For "lore": ["a", "b]"], the
     * result is [a, b]].
     */
    private static List<String> findStringArray(String json, String key) {
        List<String> out = new ArrayList<>();
        // The array body is a run of quoted strings, so a ']' inside a string does not end it.
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[((?:\\s*\"(?:\\\\.|[^\"\\\\])*\"\\s*,?)*)\\s*]").matcher(json);
        if (!m.find()) return out;
        Matcher sm = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"").matcher(m.group(1));
        while (sm.find()) {
            out.add(sm.group(1).replace("\\\"", "\"").replace("\\\\", "\\"));
        }
        return out;
    }
}
