/*
 * Runs a small in-game block editor driven by chat lines starting with "//". The wand item and the
 * pos commands record two corners per player in a WeSelection, and handleSlash sends each command
 * to a cmd method. Each edit method checks the selection, a block limit read from config and the
 * world, then changes blocks while recording each block's earlier state as a Change. These batches
 * go on a per-player undo stack capped at 20; undo restores a batch and saves the current states
 * for redo. Copy stores non-air blocks as offsets from the player's block position, and paste
 * rebuilds them around the player's new position.
 */
package com.selmetix.we;

import com.selmetix.SelmeTix;
import com.selmetix.util.MaterialNames;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** 精简创世神，不依赖 WorldEdit 插件 */
public final class WorldEditLite {

    /**
     * Used only to read the block limit from config in reload.
     */
    private final SelmeTix plugin;
    /**
     * One selection per player UUID, made on first use by sel and dropped by the desel command.
     */
    private final Map<UUID, WeSelection> selections = new HashMap<>();
    /**
     * Per-player stack of edit batches, newest at the front because push adds there; each batch
     * holds block states from before the edit, and pushUndo keeps at most 20.
     */
    private final Map<UUID, Deque<List<WeSelection.Change>>> undo = new HashMap<>();
    /**
     * Batches of block states captured just before an undo; any new edit cleared through pushUndo
     * empties the player's redo stack.
     */
    private final Map<UUID, Deque<List<WeSelection.Change>>> redo = new HashMap<>();
    /**
     * Only the latest copy per player; each copy or cut replaces it.
     */
    private final Map<UUID, List<WeSelection.ClipBlock>> clipboard = new HashMap<>();
    /**
     * Upper bound that tooBig compares volumes and estimates against; the constructor's reload
     * call replaces this starting value at once.
     */
    private int maxBlocks = 80000;

    public WorldEditLite(SelmeTix plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // Clamped to at least 1000: a configured 500 becomes 1000, and a missing key gives 80000.
        maxBlocks = Math.max(1000, plugin.getConfig().getInt("modules.worldedit.max-blocks", 80000));
    }

    public WeSelection sel(Player p) {
        // Callers never get null; an empty selection is created and kept until desel removes it.
        return selections.computeIfAbsent(p.getUniqueId(), u -> new WeSelection());
    }

    public void giveWand(Player p) {
        ItemStack axe = new ItemStack(Material.WOODEN_AXE);
        ItemMeta meta = axe.getItemMeta();
        // Name and lore are set only when the item has meta; the axe is given either way.
        if (meta != null) {
            meta.setDisplayName("§a创世神木斧");
            List<String> lore = new ArrayList<>();
            lore.add("§7左键方块 = 点1");
            lore.add("§7右键方块 = 点2");
            lore.add("§8然后输入 //set 石头");
            meta.setLore(lore);
            axe.setItemMeta(meta);
        }
        p.getInventory().addItem(axe);
        p.sendMessage("§a已发放创世神木斧。左键选点1，右键选点2。");
    }

    public boolean isWand(ItemStack stack) {
        if (stack == null || stack.getType() != Material.WOODEN_AXE) return false;
        ItemMeta meta = stack.getItemMeta();
        // Any wooden axe without a display name counts as a wand, so a plain wooden axe also
        // selects points.
        if (meta == null || !meta.hasDisplayName()) return true;
        String n = meta.getDisplayName();
        // A named axe counts only if its name contains one of these substrings; the name set by
        // giveWand contains two of them.
        return n.contains("创世神") || n.contains("选区") || n.contains("WorldEdit") || n.contains("木斧");
    }

    public void setPos1(Player p, Location loc) {
        WeSelection s = sel(p);
        s.setPos1(loc);
        // The volume is added only once both points are set.
        p.sendMessage("§a点1 已设 §f(" + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + ")"
                + (s.complete() ? " §7体积 " + s.volume() : ""));
    }

    public void setPos2(Player p, Location loc) {
        WeSelection s = sel(p);
        s.setPos2(loc);
        p.sendMessage("§a点2 已设 §f(" + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + ")"
                + (s.complete() ? " §7体积 " + s.volume() : ""));
    }

    /** Slash command entry — return true if handled */
    public boolean handleSlash(Player p, String raw) {
        // Returns false only when the trimmed line lacks the "//" prefix. Every handler below
        // returns true on all its paths, so any "//" line counts as handled, unknown ones
        // included. Example: "  //set stone " gives body "set stone", cmd "set" and args
        // ["stone"].
        String line = raw.trim();
        if (!line.startsWith("//")) return false;
        String body = line.substring(2).trim();
        // A bare "//" is consumed silently.
        if (body.isEmpty()) return true;
        String[] parts = body.split("\\s+");
        // Locale.ROOT keeps English command names matching on any server locale; the Chinese
        // aliases are unchanged by lowercasing.
        String cmd = parts[0].toLowerCase(Locale.ROOT);
        // Tokens after the command name; empty when none were typed.
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);

        switch (cmd) {
            case "wand", "斧头", "木斧" -> {
                giveWand(p);
                return true;
            }
            case "pos1" -> {
                setPos1(p, p.getLocation());
                return true;
            }
            case "pos2" -> {
                setPos2(p, p.getLocation());
                return true;
            }
            // "sel" is an alias here for clearing the selection.
            case "desel", "sel", "清除选区" -> {
                selections.remove(p.getUniqueId());
                p.sendMessage("§a已清除选区。");
                return true;
            }
            case "size", "体积" -> {
                return cmdSize(p);
            }
            case "set", "填充" -> {
                return cmdSet(p, args);
            }
            case "replace", "替换" -> {
                return cmdReplace(p, args);
            }
            case "walls", "墙" -> {
                return cmdWalls(p, args);
            }
            case "outline", "外壳" -> {
                return cmdOutline(p, args);
            }
            case "hollow", "挖空" -> {
                return cmdHollow(p);
            }
            case "cyl", "圆柱" -> {
                return cmdCyl(p, args, false);
            }
            case "hcyl" -> {
                return cmdCyl(p, args, true);
            }
            case "sphere", "球" -> {
                return cmdSphere(p, args, false);
            }
            case "hsphere" -> {
                return cmdSphere(p, args, true);
            }
            case "copy", "复制" -> {
                return cmdCopy(p);
            }
            case "cut", "剪切" -> {
                return cmdCut(p);
            }
            case "paste", "粘贴" -> {
                return cmdPaste(p);
            }
            case "expand", "扩大" -> {
                return cmdExpand(p, args);
            }
            case "contract", "缩小" -> {
                return cmdContract(p, args);
            }
            case "undo", "撤销" -> {
                return cmdUndo(p);
            }
            case "redo", "重做" -> {
                return cmdRedo(p);
            }
            case "drain", "排水" -> {
                return cmdDrain(p, args);
            }
            case "help", "?" -> {
                sendHelp(p);
                return true;
            }
            default -> {
                p.sendMessage("§c未知指令 §f//" + cmd + " §7输入 //help 查看");
                return true;
            }
        }
    }

    private void sendHelp(CommandSender s) {
        s.sendMessage("§6§l创世神精简指令");
        s.sendMessage("§e//wand §7发木斧  §e左键§7点1 §e右键§7点2");
        s.sendMessage("§e//pos1 //pos2 §7用脚下方块设点");
        s.sendMessage("§e//set <方块> §7填充选区  例: //set 石头 或 //set stone");
        s.sendMessage("§e//replace <原> <新> §7替换  例: //replace 草方块 石头");
        s.sendMessage("§e//walls <方块> §7四面墙  §e//outline <方块> §7外壳");
        s.sendMessage("§e//hollow §7挖空内部  §e//cyl <方块> <半径> [高]");
        s.sendMessage("§e//sphere <方块> <半径>  §e//copy //cut //paste");
        s.sendMessage("§e//expand <格> [方向]  §e//contract <格>");
        s.sendMessage("§e//undo //redo //desel //size //drain [半径]");
    }

    private boolean cmdSize(Player p) {
        WeSelection s = sel(p);
        if (!s.complete()) {
            p.sendMessage("§c请先用木斧选好两点。");
            return true;
        }
        // Prints the min corner and the max corner, whichever point was set first.
        p.sendMessage("§a选区: §f" + s.minX() + "," + s.minY() + "," + s.minZ()
                + " §7→ §f" + s.maxX() + "," + s.maxY() + "," + s.maxZ()
                + " §a体积 §f" + s.volume());
        return true;
    }

    /**
     * Removes every "minecraft:" occurrence, then tries MaterialNames.resolve and accepts the
     * result only if it is a block type. Otherwise it falls back to a fixed alias table, so
     * "minecraft:stone" becomes "stone". Returns null for unknown names.
     */
    private Material parseMat(String name) {
        if (name == null || name.isEmpty()) return null;
        String n = name.trim().replace("minecraft:", "");
        Material m = MaterialNames.resolve(n);
        if (m != null && m.isBlock()) return m;
        // The table is also reached when resolve finds a material that is not a block.
        switch (n.toLowerCase(Locale.ROOT)) {
            case "空气", "air" -> { return Material.AIR; }
            case "水", "water" -> { return Material.WATER; }
            case "岩浆", "lava" -> { return Material.LAVA; }
            case "草", "grass", "grass_block" -> { return Material.GRASS_BLOCK; }
            case "土", "dirt" -> { return Material.DIRT; }
            case "石", "stone" -> { return Material.STONE; }
            case "圆石", "cobble", "cobblestone" -> { return Material.COBBLESTONE; }
            case "橡木", "oak", "oak_planks" -> { return Material.OAK_PLANKS; }
            case "玻璃", "glass" -> { return Material.GLASS; }
            case "沙", "sand" -> { return Material.SAND; }
            case "基岩", "bedrock" -> { return Material.BEDROCK; }
            default -> { return null; }
        }
    }

    /**
     * The comparison is strict, so a volume equal to maxBlocks is allowed. When this returns true
     * the player has been told and every caller returns before touching blocks.
     */
    private boolean tooBig(Player p, long vol) {
        if (vol > maxBlocks) {
            p.sendMessage("§c选区过大 (" + vol + " > " + maxBlocks + ")，请缩小或提高 modules.worldedit.max-blocks");
            return true;
        }
        return false;
    }

    private World worldOf(WeSelection s) {
        // Null when no loaded world matches the stored world; callers treat that as "nothing to
        // do".
        return Bukkit.getWorld(s.world);
    }

    /**
     * Empty batches are dropped, so an edit that changed nothing neither takes an undo slot nor
     * clears redo.
     */
    private void pushUndo(Player p, List<WeSelection.Change> changes) {
        if (changes == null || changes.isEmpty()) return;
        undo.computeIfAbsent(p.getUniqueId(), u -> new ArrayDeque<>()).push(changes);
        // A fresh edit makes the old redo history unusable, so it is discarded.
        redo.remove(p.getUniqueId());
        // Since push adds at the front, removeLast drops the oldest batches until 20 remain.
        Deque<List<WeSelection.Change>> stack = undo.get(p.getUniqueId());
        while (stack.size() > 20) stack.removeLast();
    }

    private boolean cmdSet(Player p, String[] args) {
        if (args.length < 1) {
            p.sendMessage("§c用法: //set <方块>");
            return true;
        }
        Material mat = parseMat(args[0]);
        if (mat == null) {
            p.sendMessage("§c未知方块: " + args[0]);
            return true;
        }
        WeSelection s = sel(p);
        if (!s.complete()) {
            p.sendMessage("§c请先选区。");
            return true;
        }
        if (tooBig(p, s.volume())) return true;
        World w = worldOf(s);
        if (w == null) {
            p.sendMessage("§c世界不存在。");
            return true;
        }
        // The volume has already passed tooBig, so it fits in an int for the initial capacity.
        List<WeSelection.Change> changes = new ArrayList<>((int) s.volume());
        int n = 0;
        for (int x = s.minX(); x <= s.maxX(); x++)
            for (int y = s.minY(); y <= s.maxY(); y++)
                for (int z = s.minZ(); z <= s.maxZ(); z++) {
                    Block b = w.getBlockAt(x, y, z);
                    // Blocks already of the target type are neither recorded nor counted, so n
                    // reports only real changes.
                    if (b.getType() == mat) continue;
                    // The Change is built before setType, so it holds the old state that undo
                    // restores.
                    changes.add(new WeSelection.Change(b));
                    // The false argument skips physics updates, so for example sand placed in the
                    // air stays put and neighbours are not updated.
                    b.setType(mat, false);
                    n++;
                }
        pushUndo(p, changes);
        p.sendMessage("§a已填充 §f" + n + " §a个方块为 §f" + mat.name().toLowerCase(Locale.ROOT));
        return true;
    }

    private boolean cmdReplace(Player p, String[] args) {
        if (args.length < 2) {
            p.sendMessage("§c用法: //replace <原方块> <新方块>");
            return true;
        }
        Material from = parseMat(args[0]), to = parseMat(args[1]);
        if (from == null || to == null) {
            p.sendMessage("§c方块名无效。");
            return true;
        }
        WeSelection s = sel(p);
        if (!s.complete()) {
            p.sendMessage("§c请先选区。");
            return true;
        }
        if (tooBig(p, s.volume())) return true;
        World w = worldOf(s);
        if (w == null) return true;
        List<WeSelection.Change> changes = new ArrayList<>();
        int n = 0;
        for (int x = s.minX(); x <= s.maxX(); x++)
            for (int y = s.minY(); y <= s.maxY(); y++)
                for (int z = s.minZ(); z <= s.maxZ(); z++) {
                    Block b = w.getBlockAt(x, y, z);
                    // Only exact matches of the source type are replaced; all other blocks are
                    // left and not recorded.
                    if (b.getType() != from) continue;
                    changes.add(new WeSelection.Change(b));
                    b.setType(to, false);
                    n++;
                }
        pushUndo(p, changes);
        p.sendMessage("§a已替换 §f" + n + " §a个方块。");
        return true;
    }

    private boolean cmdWalls(Player p, String[] args) {
        if (args.length < 1) {
            p.sendMessage("§c用法: //walls <方块>");
            return true;
        }
        Material mat = parseMat(args[0]);
        if (mat == null) {
            p.sendMessage("§c未知方块。");
            return true;
        }
        WeSelection s = sel(p);
        if (!s.complete()) {
            p.sendMessage("§c请先选区。");
            return true;
        }
        if (tooBig(p, s.volume())) return true;
        World w = worldOf(s);
        if (w == null) return true;
        List<WeSelection.Change> changes = new ArrayList<>();
        int n = 0;
        for (int x = s.minX(); x <= s.maxX(); x++)
            for (int y = s.minY(); y <= s.maxY(); y++)
                for (int z = s.minZ(); z <= s.maxZ(); z++) {
                    // y is not part of the test, so every layer from minY to maxY gets the four
                    // vertical sides and the floor and ceiling interiors stay untouched. Edge
                    // blocks are recorded and set even if they already are the target type.
                    boolean edge = x == s.minX() || x == s.maxX() || z == s.minZ() || z == s.maxZ();
                    if (!edge) continue;
                    Block b = w.getBlockAt(x, y, z);
                    changes.add(new WeSelection.Change(b));
                    b.setType(mat, false);
                    n++;
                }
        pushUndo(p, changes);
        p.sendMessage("§a已建墙 §f" + n + " §a格。");
        return true;
    }

    private boolean cmdOutline(Player p, String[] args) {
        if (args.length < 1) {
            p.sendMessage("§c用法: //outline <方块>");
            return true;
        }
        Material mat = parseMat(args[0]);
        if (mat == null) {
            p.sendMessage("§c未知方块。");
            return true;
        }
        WeSelection s = sel(p);
        if (!s.complete()) {
            p.sendMessage("§c请先选区。");
            return true;
        }
        if (tooBig(p, s.volume())) return true;
        World w = worldOf(s);
        if (w == null) return true;
        List<WeSelection.Change> changes = new ArrayList<>();
        int n = 0;
        for (int x = s.minX(); x <= s.maxX(); x++)
            for (int y = s.minY(); y <= s.maxY(); y++)
                for (int z = s.minZ(); z <= s.maxZ(); z++) {
                    // All six faces count here: a 3×3×3 selection sets 26 blocks, everything but
                    // the centre.
                    boolean edge = x == s.minX() || x == s.maxX() || y == s.minY() || y == s.maxY()
                            || z == s.minZ() || z == s.maxZ();
                    if (!edge) continue;
                    Block b = w.getBlockAt(x, y, z);
                    changes.add(new WeSelection.Change(b));
                    b.setType(mat, false);
                    n++;
                }
        pushUndo(p, changes);
        p.sendMessage("§a外壳 §f" + n + " §a格。");
        return true;
    }

    private boolean cmdHollow(Player p) {
        WeSelection s = sel(p);
        if (!s.complete()) {
            p.sendMessage("§c请先选区。");
            return true;
        }
        if (tooBig(p, s.volume())) return true;
        World w = worldOf(s);
        if (w == null) return true;
        List<WeSelection.Change> changes = new ArrayList<>();
        int n = 0;
        // Each bound moves in by one. A 5×5×5 selection clears its 3×3×3 core of 27 blocks; if any
        // side is 2 or less the loops never run and no batch is pushed.
        for (int x = s.minX() + 1; x <= s.maxX() - 1; x++)
            for (int y = s.minY() + 1; y <= s.maxY() - 1; y++)
                for (int z = s.minZ() + 1; z <= s.maxZ() - 1; z++) {
                    Block b = w.getBlockAt(x, y, z);
                    // Air is skipped, so only blocks that really change are recorded.
                    if (b.getType() == Material.AIR) continue;
                    changes.add(new WeSelection.Change(b));
                    b.setType(Material.AIR, false);
                    n++;
                }
        pushUndo(p, changes);
        p.sendMessage("§a已挖空内部 §f" + n + " §a格。");
        return true;
    }

    private boolean cmdCyl(Player p, String[] args, boolean hollow) {
        if (args.length < 2) {
            p.sendMessage("§c用法: //cyl <方块> <半径> [高度]");
            return true;
        }
        Material mat = parseMat(args[0]);
        int radius, height = 1;
        try {
            radius = Integer.parseInt(args[1]);
            if (args.length >= 3) height = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            p.sendMessage("§c半径/高度必须是数字。");
            return true;
        }
        if (mat == null || radius < 1 || height < 1) {
            p.sendMessage("§c参数无效。");
            return true;
        }
        // The cylinder is centred on the player's block column and built upward from the feet, one
        // layer per unit of height.
        Location c = p.getLocation();
        World w = c.getWorld();
        int cx = c.getBlockX(), cy = c.getBlockY(), cz = c.getBlockZ();
        // The size check uses πr²h rather than an exact count. For radius 10 and height 5 that is
        // 1570. The real count can differ: radius 1 and height 1 estimates 3 but fills 5 cells.
        int est = (int) (Math.PI * radius * radius * height);
        if (tooBig(p, est)) return true;
        List<WeSelection.Change> changes = new ArrayList<>();
        int n = 0;
        // Squared radii avoid square roots. For radius 3 a hollow cylinder keeps cells with x²+z²
        // from 4 to 9.
        double r2 = radius * radius, in2 = Math.max(0, (radius - 1) * (radius - 1));
        for (int y = 0; y < height; y++)
            for (int x = -radius; x <= radius; x++)
                for (int z = -radius; z <= radius; z++) {
                    double d = x * x + z * z;
                    if (d > r2) continue;
                    // The bottom layer (y 0) and the top layer (y height-1) are never hollowed,
                    // giving a closed tube with caps. With height 1 or 2 every layer is a cap, so
                    // the result is solid.
                    if (hollow && d < in2 && y > 0 && y < height - 1) continue;
                    Block b = w.getBlockAt(cx + x, cy + y, cz + z);
                    changes.add(new WeSelection.Change(b));
                    b.setType(mat, false);
                    n++;
                }
        pushUndo(p, changes);
        p.sendMessage("§a圆柱完成 §f" + n + " §a格。");
        return true;
    }

    private boolean cmdSphere(Player p, String[] args, boolean hollow) {
        if (args.length < 2) {
            p.sendMessage("§c用法: //sphere <方块> <半径>");
            return true;
        }
        Material mat = parseMat(args[0]);
        int radius;
        try {
            radius = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            p.sendMessage("§c半径必须是数字。");
            return true;
        }
        if (mat == null || radius < 1) {
            p.sendMessage("§c参数无效。");
            return true;
        }
        // The sphere is centred on the player's own block.
        Location c = p.getLocation();
        World w = c.getWorld();
        int cx = c.getBlockX(), cy = c.getBlockY(), cz = c.getBlockZ();
        // Estimated as 4/3πr³: radius 10 gives 4188.
        int est = (int) (4.0 / 3.0 * Math.PI * radius * radius * radius);
        if (tooBig(p, est)) return true;
        List<WeSelection.Change> changes = new ArrayList<>();
        int n = 0;
        double r2 = radius * radius, in2 = Math.max(0, (radius - 1) * (radius - 1));
        for (int x = -radius; x <= radius; x++)
            for (int y = -radius; y <= radius; y++)
                for (int z = -radius; z <= radius; z++) {
                    double d = x * x + y * y + z * z;
                    if (d > r2) continue;
                    // A hollow sphere keeps only cells whose squared distance is at least (r-1)²,
                    // a one-block shell with no caps.
                    if (hollow && d < in2) continue;
                    Block b = w.getBlockAt(cx + x, cy + y, cz + z);
                    changes.add(new WeSelection.Change(b));
                    b.setType(mat, false);
                    n++;
                }
        pushUndo(p, changes);
        p.sendMessage("§a球体完成 §f" + n + " §a格。");
        return true;
    }

    private boolean cmdCopy(Player p) {
        WeSelection s = sel(p);
        if (!s.complete()) {
            p.sendMessage("§c请先选区。");
            return true;
        }
        if (tooBig(p, s.volume())) return true;
        World w = worldOf(s);
        if (w == null) return true;
        // Offsets are taken from the player's block position at copy time. A player at
        // (100,64,100) copying a block at (102,65,99) stores (2,1,-1).
        Location origin = p.getLocation();
        int ox = origin.getBlockX(), oy = origin.getBlockY(), oz = origin.getBlockZ();
        List<WeSelection.ClipBlock> clip = new ArrayList<>();
        for (int x = s.minX(); x <= s.maxX(); x++)
            for (int y = s.minY(); y <= s.maxY(); y++)
                for (int z = s.minZ(); z <= s.maxZ(); z++) {
                    Block b = w.getBlockAt(x, y, z);
                    // Air is not stored, so a later paste leaves existing blocks where the copy
                    // had air.
                    if (b.getType() == Material.AIR) continue;
                    clip.add(new WeSelection.ClipBlock(x - ox, y - oy, z - oz, b));
                }
        clipboard.put(p.getUniqueId(), clip);
        p.sendMessage("§a已复制 §f" + clip.size() + " §a个方块（相对你站立位置）。");
        return true;
    }

    private boolean cmdCut(Player p) {
        if (!cmdCopy(p)) return true;
        WeSelection s = sel(p);
        // The selection is read again after cmdCopy, which reports problems only by message.
        World w = worldOf(s);
        // an oversized selection was not copied, so it must not be cleared either
        if (w == null || !s.complete() || s.volume() > maxBlocks) return true;
        List<WeSelection.Change> changes = new ArrayList<>();
        int n = 0;
        for (int x = s.minX(); x <= s.maxX(); x++)
            for (int y = s.minY(); y <= s.maxY(); y++)
                for (int z = s.minZ(); z <= s.maxZ(); z++) {
                    Block b = w.getBlockAt(x, y, z);
                    // Clears exactly the non-air blocks the copy just stored, each recorded for
                    // undo.
                    if (b.getType() == Material.AIR) continue;
                    changes.add(new WeSelection.Change(b));
                    b.setType(Material.AIR, false);
                    n++;
                }
        pushUndo(p, changes);
        p.sendMessage("§a已剪切清空 §f" + n + " §a格。");
        return true;
    }

    private boolean cmdPaste(Player p) {
        List<WeSelection.ClipBlock> clip = clipboard.get(p.getUniqueId());
        if (clip == null || clip.isEmpty()) {
            p.sendMessage("§c剪贴板为空，先 //copy。");
            return true;
        }
        // The limit applies to the number of stored blocks, not to the copied region's volume.
        if (tooBig(p, clip.size())) return true;
        Location origin = p.getLocation();
        // The paste goes into the player's current world, which need not be the world the blocks
        // were copied from.
        World w = origin.getWorld();
        int ox = origin.getBlockX(), oy = origin.getBlockY(), oz = origin.getBlockZ();
        List<WeSelection.Change> changes = new ArrayList<>();
        for (WeSelection.ClipBlock c : clip) {
            Block b = w.getBlockAt(ox + c.dx, oy + c.dy, oz + c.dz);
            // The old state is recorded before overwriting so undo can put it back.
            changes.add(new WeSelection.Change(b));
            // The stored data string goes through Bukkit.createBlockData to keep block states such
            // as facing. If parsing throws, only the plain type is placed.
            if (c.data != null) {
                try {
                    BlockData data = Bukkit.createBlockData(c.data);
                    b.setBlockData(data, false);
                } catch (Throwable t) {
                    b.setType(c.type, false);
                }
            } else {
                b.setType(c.type, false);
            }
        }
        pushUndo(p, changes);
        p.sendMessage("§a已粘贴 §f" + clip.size() + " §a格。");
        return true;
    }

    private String facing(Player p) {
        // Minecraft yaw 0 faces south (+z), 90 west, 180 north and 270 east.
        float yaw = p.getLocation().getYaw();
        while (yaw < 0) yaw += 360;
        while (yaw >= 360) yaw -= 360;
        // After normalising to [0, 360), each direction covers a 90° sector. Example: yaw -100
        // becomes 260, which lands in the east sector.
        if (yaw >= 315 || yaw < 45) return "south";
        if (yaw < 135) return "west";
        if (yaw < 225) return "north";
        return "east";
    }

    private boolean cmdExpand(Player p, String[] args) {
        if (args.length < 1) {
            p.sendMessage("§c用法: //expand <格数> [up/down/north/south/east/west]");
            return true;
        }
        WeSelection s = sel(p);
        if (!s.complete()) {
            p.sendMessage("§c请先选区。");
            return true;
        }
        int amt;
        try {
            amt = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            p.sendMessage("§c格数无效。");
            return true;
        }
        // Without a direction argument the selection grows toward where the player looks.
        String dir = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : facing(p);
        applyExpand(s, dir, amt);
        p.sendMessage("§a选区已扩大，体积 §f" + s.volume());
        return true;
    }

    private boolean cmdContract(Player p, String[] args) {
        if (args.length < 1) {
            p.sendMessage("§c用法: //contract <格数> [方向]");
            return true;
        }
        WeSelection s = sel(p);
        if (!s.complete()) {
            p.sendMessage("§c请先选区。");
            return true;
        }
        int amt;
        try {
            amt = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            p.sendMessage("§c格数无效。");
            return true;
        }
        String dir = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : facing(p);
        // Contraction reuses applyExpand with the amount negated, pulling the same face inward.
        applyExpand(s, dir, -amt);
        p.sendMessage("§a选区已缩小，体积 §f" + s.volume());
        return true;
    }

    /**
     * Moves whichever corner lies on the requested side: for up, the corner with the larger y (y1
     * on a tie); for down, the smaller one. For y1=10 and y2=20, "up 5" makes y2 25 and
     * contracting up by 5 makes it 15. A large contraction can carry a face past the opposite
     * corner.
     */
    private void applyExpand(WeSelection s, String dir, int amt) {
        switch (dir) {
            case "up", "u", "上" -> {
                // Both sign branches apply the same update, so which corner moves does not depend
                // on the sign of amt.
                if (amt >= 0) {
                    if (s.y1 >= s.y2) s.y1 += amt;
                    else s.y2 += amt;
                } else {
                    if (s.y1 >= s.y2) s.y1 += amt;
                    else s.y2 += amt;
                }
            }
            case "down", "d", "下" -> {
                if (amt >= 0) {
                    if (s.y1 <= s.y2) s.y1 -= amt;
                    else s.y2 -= amt;
                } else {
                    if (s.y1 <= s.y2) s.y1 -= amt;
                    else s.y2 -= amt;
                }
            }
            // North is -z, so the smaller-z corner moves: for z1=0 and z2=10, expanding north by 3
            // makes z1 -3.
            case "north", "n", "北" -> {
                if (s.z1 <= s.z2) s.z1 -= amt;
                else s.z2 -= amt;
            }
            case "south", "s", "南" -> {
                if (s.z1 >= s.z2) s.z1 += amt;
                else s.z2 += amt;
            }
            // East is +x, so the larger-x corner moves outward by amt.
            case "east", "e", "东" -> {
                if (s.x1 >= s.x2) s.x1 += amt;
                else s.x2 += amt;
            }
            case "west", "w", "西" -> {
                if (s.x1 <= s.x2) s.x1 -= amt;
                else s.x2 -= amt;
            }
            // Any unrecognised direction is handled as south; facing only ever returns one of the
            // four English names.
            default -> applyExpand(s, "south", amt);
        }
    }

    private boolean cmdUndo(Player p) {
        Deque<List<WeSelection.Change>> stack = undo.get(p.getUniqueId());
        if (stack == null || stack.isEmpty()) {
            p.sendMessage("§c没有可撤销的操作。");
            return true;
        }
        // The newest batch is popped, so repeated undos walk back through edits in reverse order.
        List<WeSelection.Change> changes = stack.pop();
        // The present states go to the redo stack, so //redo can put them back.
        List<WeSelection.Change> after = capture(changes);
        // Restoring in reverse means that if a position is recorded twice in a batch, its earliest
        // recorded state is applied last.
        for (int i = changes.size() - 1; i >= 0; i--) changes.get(i).restore();
        redo.computeIfAbsent(p.getUniqueId(), u -> new ArrayDeque<>()).push(after);
        p.sendMessage("§a已撤销 §f" + changes.size() + " §a处改动。");
        return true;
    }

    /**
     * Redo pushes onto the undo stack directly, not through pushUndo, so neither the 20-batch cap
     * nor redo clearing applies to this push.
     */
    private boolean cmdRedo(Player p) {
        Deque<List<WeSelection.Change>> stack = redo.get(p.getUniqueId());
        if (stack == null || stack.isEmpty()) {
            p.sendMessage("§c没有可重做的操作。");
            return true;
        }
        List<WeSelection.Change> changes = stack.pop();
        // Back onto the undo stack; the rest of the redo history is kept.
        undo.computeIfAbsent(p.getUniqueId(), u -> new ArrayDeque<>()).push(capture(changes));
        for (WeSelection.Change c : changes) c.restore();
        p.sendMessage("§a已重做 §f" + changes.size() + " §a处改动。");
        return true;
    }

    /** The present state of every recorded block whose world is loaded. */
    private static List<WeSelection.Change> capture(List<WeSelection.Change> changes) {
        // Order follows the input list; entries whose world is not loaded are dropped, so the
        // result can be shorter.
        List<WeSelection.Change> now = new ArrayList<>();
        for (WeSelection.Change c : changes) {
            World w = Bukkit.getWorld(c.world);
            // A new Change reads the block's state at this moment, the same way the edit methods
            // record states before setType.
            if (w != null) now.add(new WeSelection.Change(w.getBlockAt(c.x, c.y, c.z)));
        }
        return now;
    }

    private boolean cmdDrain(Player p, String[] args) {
        // The default radius 20 estimates 33510 blocks, which fits the default limit. Radius 26
        // gives 73622 and passes; radius 27 gives 82448 and is refused at the default 80000.
        int r = 20;
        if (args.length >= 1) {
            try {
                r = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                p.sendMessage("§c半径无效。");
                return true;
            }
        }
        // A negative radius passes this check, but its loops then run zero times, so nothing
        // changes. Radius 0 checks only the player's own block.
        int est = (int) (4.0 / 3.0 * Math.PI * r * r * r);
        if (tooBig(p, est)) return true;
        Location c = p.getLocation();
        World w = c.getWorld();
        int cx = c.getBlockX(), cy = c.getBlockY(), cz = c.getBlockZ();
        List<WeSelection.Change> changes = new ArrayList<>();
        int n = 0;
        for (int x = -r; x <= r; x++)
            for (int y = -r; y <= r; y++)
                for (int z = -r; z <= r; z++) {
                    if (x * x + y * y + z * z > r * r) continue;
                    Block b = w.getBlockAt(cx + x, cy + y, cz + z);
                    Material t = b.getType();
                    // Only blocks whose type is water, lava or one of these underwater plants are
                    // removed. A waterlogged block has its own type, so it stays as it is.
                    if (t != Material.WATER && t != Material.LAVA && t != Material.KELP
                            && t != Material.KELP_PLANT && t != Material.SEAGRASS
                            && t != Material.TALL_SEAGRASS) continue;
                    changes.add(new WeSelection.Change(b));
                    b.setType(Material.AIR, false);
                    n++;
                }
        pushUndo(p, changes);
        p.sendMessage("§a已排水/岩浆 §f" + n + " §a格。");
        return true;
    }
}
