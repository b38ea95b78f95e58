/*
 * Implements the /world admin command and its tab completion for a Bukkit plugin: listing,
 * teleporting to, inspecting, creating, loading, unloading and deleting worlds, setting world
 * borders and game rules, and keeping chunks force-loaded. onCommand gates everything on the
 * module being active and dispatches on the first argument; every subcommand except list and info
 * also checks admin(). The one piece of shared state is forceChunks, a set of "world;cx;cz" keys.
 * It is read from the cloud data store on construction and turned into plugin chunk tickets by
 * applyTickets, both after a delay and after each successful load. It is written back after every
 * add, remove or delete that changes it.
 */
package com.selmetix.worldmgr;

import com.selmetix.SelmeTix;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class WorldManagerCommand implements CommandExecutor, TabCompleter {

    private final SelmeTix plugin;
    /**
     * A LinkedHashSet keeps insertion order for list output and the saved list, and adding the
     * same chunk twice stores a single key.
     */
    private final Set<String> forceChunks = new LinkedHashSet<>(); // world;cx;cz

    /**
     * Tickets are loaded into memory immediately, but applying them waits 60 ticks (three seconds
     * at 20 ticks per second), so worlds loaded later in startup can be found by name.
     */
    public WorldManagerCommand(SelmeTix plugin) {
        this.plugin = plugin;
        loadTickets();
        // 世界加载后延迟补打区块票据
        Bukkit.getScheduler().runTaskLater(plugin, this::applyTickets, 60L);
    }

    public boolean enabled() { return plugin.moduleActive("worldmanager"); }

    /**
     * Non-player senders such as the console always pass. A player needs server-admin status or
     * either of the two permissions.
     */
    private boolean admin(CommandSender s) {
        if (s instanceof Player p)
            return AdminAccess.isServerAdmin(p) || p.hasPermission("selmetix.admin")
                    || p.hasPermission("selmetix.world.manage");
        return true;
    }

    /**
     * Clearing first makes a reload replace the set rather than merge into it. With no cloud store
     * an empty configuration is read, so the set stays empty.
     */
    private void loadTickets() {
        forceChunks.clear();
        YamlConfiguration y = plugin.getCloudDataStore() != null ? plugin.getCloudDataStore().getYaml("worldmanager")
                : new YamlConfiguration();
        List<String> list = y.getStringList("force-chunks");
        if (list != null) forceChunks.addAll(list);
    }

    /**
     * Builds a fresh configuration holding only the ticket list. Without a cloud store nothing is
     * persisted, and tickets then exist only in memory until the plugin stops.
     */
    public void saveTickets() {
        YamlConfiguration y = new YamlConfiguration();
        y.set("force-chunks", new ArrayList<>(forceChunks));
        if (plugin.getCloudDataStore() != null) plugin.getCloudDataStore().putYaml("worldmanager", y);
    }

    /**
     * Iterates over a copy so the live set is not walked while being read elsewhere. Each key is
     * split on ';'; for example "world_nether;3;-5" loads chunk (3, -5) in world_nether and
     * attaches this plugin's ticket. Keys with the wrong part count or with non-integer
     * coordinates are skipped. Keys for worlds that are not loaded are also skipped but kept in
     * the set, so a later /world load can apply them.
     */
    private void applyTickets() {
        if (!enabled()) return;
        for (String key : new ArrayList<>(forceChunks)) {
            String[] p = key.split(";");
            if (p.length != 3) continue;
            World w = Bukkit.getWorld(p[0]);
            if (w == null) continue;
            try {
                int cx = Integer.parseInt(p[1]), cz = Integer.parseInt(p[2]);
                Chunk c = w.getChunkAt(cx, cz);
                c.load(true);
                c.addPluginChunkTicket(plugin);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * When the module is inactive the command is swallowed silently. Returning true stops Bukkit
     * from printing its own usage text. Unknown subcommands fall through to help.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!enabled()) return true;
        if (args.length == 0 || args[0].equalsIgnoreCase("help") || args[0].equals("帮助")) { help(sender); return true; }
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "list", "列表", "ls" -> listWorlds(sender);
            case "tp", "goto", "传送" -> tp(sender, args);
            case "info", "信息" -> info(sender, args);
            case "create", "创建" -> create(sender, args);
            case "unload", "卸载" -> unload(sender, args);
            case "load", "加载" -> loadWorld(sender, args);
            case "delete", "删除" -> delete(sender, args);
            case "border", "边界" -> border(sender, args);
            case "chunk", "区块" -> chunk(sender, args);
            case "gamerule", "规则" -> gamerule(sender, args);
            default -> help(sender);
        }
        return true;
    }

    private void help(CommandSender s) {
        MessageUtil.send(s, "&6§l世界与区块管理");
        MessageUtil.send(s, "&e/world list &7列出已加载世界");
        MessageUtil.send(s, "&e/world tp <世界> &7传送到世界出生点");
        MessageUtil.send(s, "&e/world info [世界] &7查看世界信息");
        MessageUtil.send(s, "&e/world create <名> [normal|nether|end] [normal|flat|amplified]");
        MessageUtil.send(s, "&e/world unload|load|delete <世界>");
        MessageUtil.send(s, "&e/world border <世界> <直径> [中心X] [中心Z]");
        MessageUtil.send(s, "&e/world chunk forceload add|remove|list [世界] [区块X] [区块Z]");
        MessageUtil.send(s, "&e/world gamerule <世界> <规则> [值]");
    }

    /**
     * Lists the loaded worlds first. It then scans the server's world container for direct
     * subfolders that contain level.dat and whose name matches no loaded world, and reports those
     * as unloaded.
     */
    private void listWorlds(CommandSender s) {
        MessageUtil.send(s, "&6===== 已加载世界 =====");
        for (World w : Bukkit.getWorlds()) {
            MessageUtil.send(s, "&e" + w.getName() + " &7" + w.getEnvironment().name().toLowerCase(Locale.ROOT)
                    + " &8| &7区块 " + w.getLoadedChunks().length + " &8| &7玩家 " + w.getPlayers().size());
        }
        // 磁盘扫描（含未加载）
        File container = Bukkit.getWorldContainer();
        if (container != null && container.isDirectory()) {
            File[] dirs = container.listFiles(File::isDirectory);
            if (dirs != null) {
                List<String> unloaded = new ArrayList<>();
                for (File d : dirs)
                    if (new File(d, "level.dat").exists() && Bukkit.getWorld(d.getName()) == null)
                        unloaded.add(d.getName());
                if (!unloaded.isEmpty()) MessageUtil.send(s, "&7未加载: &f" + String.join(", ", unloaded));
            }
        }
    }

    /**
     * An explicit name at args[idx] takes priority; without one, a player's current world is used.
     * In every null case a message has already been sent, so callers just return.
     */
    private World resolveWorld(CommandSender sender, String[] args, int idx) {
        if (args.length > idx) {
            World w = Bukkit.getWorld(args[idx]);
            if (w == null) MessageUtil.send(sender, "&c世界不存在或未加载: " + args[idx]);
            return w;
        }
        if (sender instanceof Player p) return p.getWorld();
        MessageUtil.send(sender, "&c请指定世界名");
        return null;
    }

    /**
     * The player check comes before the permission check, so console senders get the players-only
     * message.
     */
    private void tp(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) { MessageUtil.send(sender, "&c仅玩家可用"); return; }
        if (!admin(sender)) { MessageUtil.send(sender, "&c没有权限"); return; }
        if (args.length < 2) { MessageUtil.send(sender, "&c用法: /world tp <世界>"); return; }
        World w = Bukkit.getWorld(args[1]);
        if (w == null) { MessageUtil.send(sender, "&c世界未加载: " + args[1] + " &7可先 /world load " + args[1]); return; }
        Location spawn = w.getSpawnLocation();
        p.teleport(spawn);
        MessageUtil.send(p, "&a已传送到 &e" + w.getName());
    }

    private void info(CommandSender sender, String[] args) {
        World w = resolveWorld(sender, args, 1);
        if (w == null) return;
        WorldBorder b = w.getWorldBorder();
        MessageUtil.send(sender, "&6===== 世界 " + w.getName() + " =====");
        MessageUtil.send(sender, "&7环境: &f" + w.getEnvironment() + " &8| &7类型: &f" + w.getWorldType());
        MessageUtil.send(sender, "&7难度: &f" + w.getDifficulty() + " &8| &7种子: &f" + w.getSeed());
        MessageUtil.send(sender, "&7出生点: &f" + w.getSpawnLocation().getBlockX() + ", "
                + w.getSpawnLocation().getBlockY() + ", " + w.getSpawnLocation().getBlockZ());
        MessageUtil.send(sender, "&7边界直径: &f" + b.getSize() + " &8中心 &f"
                + String.format(Locale.ROOT, "%.1f, %.1f", b.getCenter().getX(), b.getCenter().getZ()));
        MessageUtil.send(sender, "&7已加载区块: &f" + w.getLoadedChunks().length + " &8| &7在线: &f"
                + w.getPlayers().size());
        // Matching on the name plus ';' keeps a world named "a" from counting keys that belong to
        // a world named "ab".
        long tickets = forceChunks.stream().filter(k -> k.startsWith(w.getName() + ";")).count();
        MessageUtil.send(sender, "&7强制加载区块: &f" + tickets);
    }

    /**
     * Unrecognised environment or type words fall back to NORMAL instead of failing. createWorld
     * runs on the calling thread, so the command blocks until the world is ready.
     */
    private void create(CommandSender sender, String[] args) {
        if (!admin(sender)) { MessageUtil.send(sender, "&c没有权限"); return; }
        if (args.length < 2) { MessageUtil.send(sender, "&c用法: /world create <名> [normal|nether|end] [normal|flat|amplified]"); return; }
        // Strips every character except letters, digits, underscore and hyphen; for example "my
        // world!" becomes "myworld", and "!!" becomes empty and is rejected below.
        String name = args[1].replaceAll("[^a-zA-Z0-9_\\-]", "");
        if (name.isBlank()) { MessageUtil.send(sender, "&c世界名无效"); return; }
        if (Bukkit.getWorld(name) != null) { MessageUtil.send(sender, "&c世界已加载"); return; }
        World.Environment env = World.Environment.NORMAL;
        WorldType type = WorldType.NORMAL;
        if (args.length >= 3) switch (args[2].toLowerCase(Locale.ROOT)) {
            case "nether", "下界" -> env = World.Environment.NETHER;
            case "end", "the_end", "末地" -> env = World.Environment.THE_END;
            default -> env = World.Environment.NORMAL;
        }
        if (args.length >= 4) switch (args[3].toLowerCase(Locale.ROOT)) {
            case "flat", "超平坦" -> type = WorldType.FLAT;
            case "amplified", "巨大化" -> type = WorldType.AMPLIFIED;
            case "large_biomes", "大型生物群系" -> type = WorldType.LARGE_BIOMES;
            default -> type = WorldType.NORMAL;
        }
        MessageUtil.send(sender, "&e正在创建世界 &f" + name + "&e …");
        WorldCreator wc = new WorldCreator(name);
        wc.environment(env);
        wc.type(type);
        World w = wc.createWorld();
        if (w == null) { MessageUtil.send(sender, "&c创建失败"); return; }
        MessageUtil.send(sender, "&a世界已创建: &e" + w.getName());
    }

    /**
     * Unloading is refused only when "world" is the sole loaded world. Any other world is emptied
     * of players first and then unloaded with saving enabled.
     */
    private void unload(CommandSender sender, String[] args) {
        if (!admin(sender)) { MessageUtil.send(sender, "&c没有权限"); return; }
        if (args.length < 2) { MessageUtil.send(sender, "&c用法: /world unload <世界>"); return; }
        World w = Bukkit.getWorld(args[1]);
        if (w == null) { MessageUtil.send(sender, "&c世界未加载"); return; }
        if (w.getName().equalsIgnoreCase("world") && Bukkit.getWorlds().size() == 1) {
            MessageUtil.send(sender, "&c不能卸载唯一主世界"); return;
        }
        // The fallback is the spawn of the first world in Bukkit's list, which is the server's
        // default world.
        Location fallback = Bukkit.getWorlds().get(0).getSpawnLocation();
        for (Player p : new ArrayList<>(w.getPlayers())) {
            p.teleport(fallback);
            MessageUtil.send(p, "&e世界卸载，已送回主世界");
        }
        boolean ok = Bukkit.unloadWorld(w, true);
        MessageUtil.send(sender, ok ? "&a已卸载 &e" + args[1] : "&c卸载失败（可能有玩家或主世界）");
    }

    /**
     * The folder comes from worldFolder, so names that resolve outside the world container are
     * rejected. A folder also needs level.dat to be loaded.
     */
    private void loadWorld(CommandSender sender, String[] args) {
        if (!admin(sender)) { MessageUtil.send(sender, "&c没有权限"); return; }
        if (args.length < 2) { MessageUtil.send(sender, "&c用法: /world load <世界>"); return; }
        String name = args[1];
        if (Bukkit.getWorld(name) != null) { MessageUtil.send(sender, "&a世界已在加载中"); return; }
        File folder = worldFolder(name);
        if (folder == null || !folder.isDirectory() || !new File(folder, "level.dat").exists()) {
            MessageUtil.send(sender, "&c找不到世界文件夹: " + name); return;
        }
        // The dimension folder tells the environment: DIM-1 is a nether, DIM1 an end world.
        World.Environment env = new File(folder, "DIM-1").isDirectory() ? World.Environment.NETHER
                : new File(folder, "DIM1").isDirectory() ? World.Environment.THE_END : World.Environment.NORMAL;
        World w = new WorldCreator(name).environment(env).createWorld();
        MessageUtil.send(sender, w != null ? "&a已加载 &e" + name : "&c加载失败");
        // 世界加载后重新打票据
        if (w != null) applyTickets();
    }

    /**
     * Requires the literal third argument "confirm". The three default world names are refused
     * case-insensitively, before any file check.
     */
    private void delete(CommandSender sender, String[] args) {
        if (!admin(sender)) { MessageUtil.send(sender, "&c没有权限"); return; }
        if (args.length < 3 || !args[2].equalsIgnoreCase("confirm")) {
            MessageUtil.send(sender, "&c危险操作！用法: /world delete <世界> confirm");
            MessageUtil.send(sender, "&7会先卸载再删除磁盘文件夹，不可恢复。");
            return;
        }
        String name = args[1];
        if (name.equalsIgnoreCase("world") || name.equalsIgnoreCase("world_nether")
                || name.equalsIgnoreCase("world_the_end")) {
            MessageUtil.send(sender, "&c禁止删除默认三世界");
            return;
        }
        File folder = worldFolder(name);
        if (folder == null) { MessageUtil.send(sender, "&c世界名无效"); return; }
        // A folder that exists without level.dat is refused. A missing folder passes this check,
        // so a loaded world whose folder is gone is still unloaded before the later "folder does
        // not exist" message.
        if (folder.exists() && !new File(folder, "level.dat").exists()) {
            MessageUtil.send(sender, "&c不是世界文件夹: " + name); return;
        }
        World w = Bukkit.getWorld(name);
        if (w != null) {
            // Players are sent to the spawn of the first other loaded world. If no other world
            // exists they are not moved, and the unload result below decides whether deletion goes
            // ahead.
            Location fallback = Bukkit.getWorlds().stream()
                    .filter(x -> !x.getName().equalsIgnoreCase(name)).findFirst()
                    .map(World::getSpawnLocation).orElse(null);
            if (fallback != null)
                for (Player p : new ArrayList<>(w.getPlayers())) p.teleport(fallback);
            // Unloads without saving because the files are deleted next. A failed unload aborts
            // before anything on disk is touched.
            if (!Bukkit.unloadWorld(w, false)) {
                MessageUtil.send(sender, "&c卸载失败，未删除世界文件夹"); return;
            }
        }
        if (!folder.exists()) { MessageUtil.send(sender, "&c文件夹不存在"); return; }
        // Tickets for the world are dropped and saved even when deletion is only partly
        // successful.
        boolean ok = deleteRecursive(folder);
        // 清理该世界票据
        forceChunks.removeIf(k -> k.startsWith(name + ";"));
        saveTickets();
        MessageUtil.send(sender, ok ? "&a已删除世界文件夹 &e" + name : "&c删除未完全成功，请手动检查磁盘");
    }

    /**
     * Both paths are canonicalised so ".." segments and links are resolved before comparison. For
     * example, "../plugins" resolves outside the container and "." resolves to the container
     * itself, and both return null. The returned File is the uncanonicalised child path. An
     * IOException also returns null.
     */
    private static File worldFolder(String name) {
        File base = Bukkit.getWorldContainer();
        File folder = new File(base, name);
        try {
            Path root = base.getCanonicalFile().toPath();
            Path path = folder.getCanonicalFile().toPath();
            if (!path.startsWith(root) || path.equals(root)) return null;
        } catch (IOException e) {
            return null;
        }
        return folder;
    }

    /**
     * Children are deleted depth-first because File.delete cannot remove a non-empty directory.
     * Only the top-level result is returned, but any child that fails to delete leaves its parent
     * non-empty, so the failure still shows up as false.
     */
    private static boolean deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteRecursive(k);
        }
        return f.delete();
    }

    /**
     * Diameters below 16 are raised to 16; for example "5" becomes 16.0.
     */
    private void border(CommandSender sender, String[] args) {
        if (!admin(sender)) { MessageUtil.send(sender, "&c没有权限"); return; }
        if (args.length < 3) {
            MessageUtil.send(sender, "&c用法: /world border <世界> <直径> [中心X] [中心Z]");
            return;
        }
        World w = Bukkit.getWorld(args[1]);
        if (w == null) { MessageUtil.send(sender, "&c世界未加载"); return; }
        double size;
        try { size = Double.parseDouble(args[2]); } catch (NumberFormatException e) {
            MessageUtil.send(sender, "&c直径必须是数字"); return;
        }
        if (size < 16) size = 16;
        WorldBorder b = w.getWorldBorder();
        // The size is applied before the centre is parsed, so an invalid centre leaves the new
        // size in place with the old centre.
        b.setSize(size);
        // The centre changes only when both X and Z are given; a lone X argument is ignored.
        if (args.length >= 5) {
            try {
                double cx = Double.parseDouble(args[3]), cz = Double.parseDouble(args[4]);
                b.setCenter(cx, cz);
            } catch (NumberFormatException e) {
                MessageUtil.send(sender, "&c中心坐标无效"); return;
            }
        }
        MessageUtil.send(sender, "&a边界已设: 直径 &e" + size + " &a中心 &e"
                + String.format(Locale.ROOT, "%.1f, %.1f", b.getCenter().getX(), b.getCenter().getZ()));
    }

    /**
     * Expects "chunk forceload <op> [world cx cz]". With fewer than six arguments a player's
     * current chunk is used, and any partial world or coordinate arguments are ignored.
     */
    private void chunk(CommandSender sender, String[] args) {
        if (!admin(sender)) { MessageUtil.send(sender, "&c没有权限"); return; }
        if (args.length < 2) { MessageUtil.send(sender, "&c用法: /world chunk forceload add|remove|list …"); return; }
        String act = args[1].toLowerCase(Locale.ROOT);
        if (!act.equals("forceload") && !act.equals("force") && !act.equals("强制")) {
            MessageUtil.send(sender, "&c用法: /world chunk forceload add|remove|list"); return;
        }
        if (args.length < 3) { MessageUtil.send(sender, "&c用法: /world chunk forceload add|remove|list [世界] [cx] [cz]"); return; }
        String op = args[2].toLowerCase(Locale.ROOT);
        if (op.equals("list") || op.equals("列表")) {
            MessageUtil.send(sender, "&6===== 强制加载区块 =====");
            if (forceChunks.isEmpty()) { MessageUtil.send(sender, "&7空"); return; }
            for (String k : forceChunks) MessageUtil.send(sender, "&e" + k.replace(';', ' '));
            return;
        }
        World w; int cx, cz;
        if (args.length >= 6) {
            w = Bukkit.getWorld(args[3]);
            if (w == null) { MessageUtil.send(sender, "&c世界未加载"); return; }
            try { cx = Integer.parseInt(args[4]); cz = Integer.parseInt(args[5]); } catch (NumberFormatException e) {
                MessageUtil.send(sender, "&c区块坐标无效"); return;
            }
        } else if (sender instanceof Player p) {
            w = p.getWorld();
            cx = p.getLocation().getChunk().getX();
            cz = p.getLocation().getChunk().getZ();
        } else {
            MessageUtil.send(sender, "&c请指定 世界 cx cz"); return;
        }
        // Uses the same "world;cx;cz" layout that applyTickets parses; for example "world;-3;12".
        String key = w.getName() + ";" + cx + ";" + cz;
        Chunk c = w.getChunkAt(cx, cz);
        // Adding loads the chunk (generating it if needed), attaches this plugin's ticket, then
        // records and persists the key.
        if (op.equals("add") || op.equals("添加")) {
            c.load(true);
            c.addPluginChunkTicket(plugin);
            forceChunks.add(key);
            saveTickets();
            MessageUtil.send(sender, "&a已强制加载区块 &e" + w.getName() + " " + cx + "," + cz);
        } else if (op.equals("remove") || op.equals("del") || op.equals("移除")) {
            c.removePluginChunkTicket(plugin);
            forceChunks.remove(key);
            saveTickets();
            MessageUtil.send(sender, "&e已取消强制加载 &f" + w.getName() + " " + cx + "," + cz);
        } else {
            MessageUtil.send(sender, "&c子命令: add / remove / list");
        }
    }

    /**
     * Uses the string-based game-rule calls. With exactly three arguments it reads the value,
     * which prints as "null" for an unknown rule name. Otherwise args[3] is set, and the boolean
     * result reports whether the name and value were accepted.
     */
    private void gamerule(CommandSender sender, String[] args) {
        if (!admin(sender)) { MessageUtil.send(sender, "&c没有权限"); return; }
        if (args.length < 3) { MessageUtil.send(sender, "&c用法: /world gamerule <世界> <规则> [值]"); return; }
        World w = Bukkit.getWorld(args[1]);
        if (w == null) { MessageUtil.send(sender, "&c世界未加载"); return; }
        String rule = args[2];
        if (args.length == 3) {
            Object val = w.getGameRuleValue(rule);
            MessageUtil.send(sender, "&e" + rule + " &7= &f" + val);
            return;
        }
        String value = args[3];
        boolean ok = w.setGameRuleValue(rule, value);
        MessageUtil.send(sender, ok ? "&a已设置 &e" + rule + " &a= &f" + value : "&c规则名或值无效");
    }

    /**
     * Offers only the English subcommand names. Every path returns a list, and an empty list means
     * no suggestions. The create arguments offer a subset of the words create() accepts.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1)
            return filter(args[0], List.of("list", "tp", "info", "create", "unload", "load", "delete",
                    "border", "chunk", "gamerule", "help"));
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if (List.of("tp", "info", "unload", "load", "delete", "border", "gamerule").contains(sub)) {
                List<String> names = new ArrayList<>();
                for (World w : Bukkit.getWorlds()) names.add(w.getName());
                return filter(args[1], names);
            }
            if (sub.equals("chunk")) return filter(args[1], List.of("forceload"));
            if (sub.equals("create")) return filter(args[1], List.of());
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("create"))
            return filter(args[2], List.of("normal", "nether", "end"));
        if (args.length == 3 && args[0].equalsIgnoreCase("chunk") && args[1].equalsIgnoreCase("forceload"))
            return filter(args[2], List.of("add", "remove", "list"));
        if (args.length == 4 && args[0].equalsIgnoreCase("create"))
            return filter(args[3], List.of("normal", "flat", "amplified", "large_biomes"));
        return List.of();
    }

    /**
     * Matches options case-insensitively by prefix and returns them in their original case and
     * order. A null prefix is treated as empty and matches every option.
     */
    private static List<String> filter(String prefix, List<String> opts) {
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : opts) if (o.toLowerCase(Locale.ROOT).startsWith(p)) out.add(o);
        return out;
    }
}
