/*
 * Keeps the named HUD layouts in memory and turns each one into a JSON packet for a client.
 * Layouts come from the cached cloud JSON, then the local YAML file, then the built-in defaults.
 * reload and applySyncJson both clear the shared layouts map, fill it through the hand-written
 * JSON scanner (parseRootJson, parseLayoutObject and the find helpers), top up defaults, and then
 * call rebindCommands. rebindCommands removes the names recorded in dynamicCmdNames from the
 * server command map, then registers one command per layout; running that command hands the player
 * and the layout id to the plugin's HudBridge. mapToJson fills and clamps fields on the way out,
 * so stored maps may be partial.
 */
package com.selmetix.hud;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * HUD 布局加载与命令绑定：
 * 优先从云端缓存 {@code hudui} 读取；若无可用布局则回退到本地 {@code hudui.yml}，
 * 仍为空时使用内置默认布局。
 *
 * 对外统一输出 JSON（{@link #toOpenPacketJson(String)}）。
 * 布局的 {@code command} 字段会被注册成 Bukkit Command，玩家直接
 * 输入该命令即可唤出对应布局。
 */
public final class HudLayoutStore {

    /**
     * Owning plugin: the source of the cloud data store, logger, data folder, config, module
     * switch and HudBridge that the store reads on each load, bind and serialization.
     */
    private final SelmeTix plugin;
    /** 注册表：key=布局名 id（存储时统一小写），value=扁平解析后的 Map。 */
    private final Map<String, Map<String, Object>> layouts = new LinkedHashMap<>();
    /**
     * Lowercased command names registered by this store, in plain and selmetix: prefixed forms.
     * These are the names removed on the next rebind.
     */
    private final List<String> dynamicCmdNames = new ArrayList<>();

    /**
     * Loads layouts and binds commands right away, so the first load and bind see whatever cloud
     * store, module state and command map the plugin exposes at construction time.
     */
    public HudLayoutStore(SelmeTix plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * 重新加载：优先走云端缓存 {@code hudui}；若云端为空则回退到本地 hudui.yml。
     */
    public synchronized void reload() {
        // Cleared first so that layouts removed from the source do not survive a reload.
        layouts.clear();
        // A null cloud store yields an empty raw string, which skips the cloud parse and goes
        // straight to the fallbacks.
        String raw = plugin.getCloudDataStore() != null
                ? plugin.getCloudDataStore().get("hudui") : "";
        if (raw != null && !raw.isBlank()) {
            try {
                // A parse exception is only logged; any layouts added before it stay in the map,
                // and because the map is then non-empty they suppress the local file fallback.
                parseRootJson(raw);
            } catch (Exception ex) {
                plugin.getLogger().warning("[HUD] 解析云端布局失败: " + ex.getMessage());
            }
        }
        // 兜底：仅当云端无可用布局时，才回退到本地 hudui.yml
        if (layouts.isEmpty()) {
            // Only reached when the cloud produced nothing; the YAML file is read from the plugin
            // data folder.
            File local = new File(plugin.getDataFolder(), "hudui.yml");
            if (local.exists()) {
                try {
                    YamlConfiguration cfg = new YamlConfiguration();
                    cfg.load(local);
                    ConfigurationSection root = cfg.getConfigurationSection("layouts");
                    if (root != null) {
                        // Each key under layouts becomes one layout with no elements and no
                        // aspect; title and command default to the key itself, so a key 'Shop'
                        // with no fields registers /Shop and is stored under 'shop'.
                        for (String id : root.getKeys(false)) {
                            Map<String, Object> m = new LinkedHashMap<>();
                            m.put("id", id);
                            m.put("title", root.getString(id + ".title", id));
                            m.put("command", root.getString(id + ".command", id));
                            m.put("background", root.getString(id + ".background", ""));
                            m.put("elements", new ArrayList<>());
                            // The map key is lowercased while the stored id keeps the key's
                            // original case; get lowercases its argument to match.
                            layouts.put(id.toLowerCase(java.util.Locale.ROOT), m);
                        }
                    }
                } catch (Exception ignored) { /* yml 解析失败忽略 */ }
            }
        }
        // Full defaults are installed only when every source came up empty; otherwise only the
        // three shared panels are topped up, and a layout with the same name is never replaced.
        if (layouts.isEmpty()) putDefaults();
        else {
            // 已有布局：只补充默认提供但缺失的 scoreboard / social / extras 三张，不覆盖已存在的布局
            ensureMissingDefaults();
        }
        // Rebinding runs after every reload so the registered commands match the freshly filled
        // map.
        rebindCommands();
    }

    /**
     * 热更新入口：解析云端推送的完整 JSON（支持 {@code layouts:[]} 数组，或 items:[] 数组，或单布局对象）。
     * 成功后覆盖本地内存、更新缓存、并立即重绑命令。
     */
    public synchronized void applySyncJson(String json) {
        // Null or blank input returns at once and leaves the current layouts and commands
        // untouched.
        if (json == null || json.isBlank()) return;
        try {
            // The map is cleared before parsing, so the incoming JSON replaces the whole set
            // rather than merging with it.
            layouts.clear();
            parseRootJson(json);
            if (layouts.isEmpty()) putDefaults();
            else ensureMissingDefaults();
            // The cache write and rebind run only after parsing returns normally, so the text
            // stored for the next reload is the text just applied; JSON that yielded no layouts is
            // still cached, and the defaults are used.
            if (plugin.getCloudDataStore() != null) {
                plugin.getCloudDataStore().put("hudui", json);
            }
            rebindCommands();
        } catch (Exception ex) {
            // On failure nothing is cached and commands are not rebound, while the map keeps
            // whatever parsing added before the exception.
            plugin.getLogger().warning("[HUD] 热更新失败: " + ex.getMessage());
        }
    }

    /**
     * Insertion order here fixes the iteration order of all() and the order in which
     * rebindCommands registers commands.
     */
    private void putDefaults() {
        layouts.put("login", defaultLogin());
        layouts.put("register", defaultRegister());
        layouts.put("lobby", defaultLobby());
        layouts.put("menu", defaultMenu());
        layouts.put("backpack", defaultBackpack());
        layouts.put("signin", defaultSignin());
        layouts.put("quest", defaultQuest());
        layouts.put("social", defaultSocial());
        layouts.put("extras", defaultExtras());
        layouts.put("scoreboard", defaultScoreboard());
    }

    /**
     * 已有布局但缺 scoreboard/social/extras 时，仅补这三个缺失项，不动其他布局。
     */
    private void ensureMissingDefaults() {
        // All three defaults are built on every call, but only those whose key is absent are
        // inserted, so a cloud layout with id 'Social' (stored as 'social') keeps priority.
        Map<String, Map<String, Object>> need = new LinkedHashMap<>();
        need.put("scoreboard", defaultScoreboard());
        need.put("social", defaultSocial());
        need.put("extras", defaultExtras());
        for (Map.Entry<String, Map<String, Object>> e : need.entrySet()) {
            if (!layouts.containsKey(e.getKey())) layouts.put(e.getKey(), e.getValue());
        }
    }

    /**
     * Case-insensitive lookup: 'LOBBY' and 'lobby' find the same entry, and a null id returns null
     * instead of throwing.
     */
    public Map<String, Object> get(String layoutId) {
        if (layoutId == null) return null;
        return layouts.get(layoutId.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Returns the live internal map, not a copy, so callers see later reloads, and any change they
     * make alters the store directly.
     */
    public Map<String, Map<String, Object>> all() {
        return layouts;
    }

    /** 把指定布局序列化为 JSON；布局不存在时返回 null。 */
    public String toOpenPacketJson(String layoutId) {
        // The lookup goes through get, so the id is case-insensitive here too.
        Map<String, Object> l = get(layoutId);
        if (l == null) return null;
        return mapToJson(l);
    }

    /** 重新注册命令别名（唤出布局）。 */
    public void rebindCommands() {
        // Old registrations are removed before the module check, so rebinding with the hudui
        // module off leaves no layout commands behind.
        unregisterDynamics();
        if (!plugin.moduleActive("hudui")) return;
        CommandMap cmap = commandMap();
        if (cmap == null) return;
        for (Map<String, Object> l : layouts.values()) {
            String id = String.valueOf(l.get("id"));
            Object cmdRaw = l.get("command");
            // The command name falls back to the layout id when the field is missing, blank, or
            // the literal text 'null'.
            String alias = cmdRaw == null ? id : String.valueOf(cmdRaw);
            if (alias.isBlank() || "null".equals(alias)) alias = id;
            registerOne(cmap, alias, id);
        }
    }

    private void registerOne(CommandMap cmap, String alias, final String layoutId) {
        // Names are compared lowercased, so 'HUD' or 'SelmeTix' as a layout command is skipped
        // like the lowercase forms, and that layout gets no command at all.
        if (alias == null || alias.isBlank()) return;
        String key = alias.toLowerCase(java.util.Locale.ROOT);
        // 保留指令：不要抢占 selmetix 主指令
        if (key.equals("hud") || key.equals("selmetix") || key.equals("gac")) return;
        // The anonymous Command captures layoutId at bind time, so each registered name opens the
        // layout it was built for.
        Command cmd = new Command(alias) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                // Console and other non-player senders get a message; every path returns true, so
                // Bukkit never prints the usage text.
                if (!(sender instanceof Player p)) { sender.sendMessage("仅玩家可用"); return true; }
                // The module switch is checked again at run time, so a command that is still
                // registered after the module is disabled silently does nothing.
                if (!plugin.moduleActive("hudui")) return true;
                HudBridge bridge = plugin.getHudBridge();
                if (bridge == null) { MessageUtil.send(p, "&cHUD 未初始化"); return true; }
                bridge.open(p, layoutId);
                return true;
            }
        };
        cmd.setDescription("GuardianUI: " + layoutId);
        cmd.setUsage("/" + alias);
        // Bukkit's register returns false when another command already holds the plain label; this
        // command is then reachable only as selmetix:<alias>.
        boolean plainTaken = cmap.register("selmetix", cmd);
        // The selmetix: prefixed form is always recorded, and the plain label only when this
        // registration took it, lowercased, so unregisterDynamics removes only names it owns.
        if (plainTaken) dynamicCmdNames.add(alias.toLowerCase(java.util.Locale.ROOT));
        dynamicCmdNames.add("selmetix:" + alias.toLowerCase(java.util.Locale.ROOT));
    }

    private void unregisterDynamics() {
        // An empty list means nothing to remove, which skips the reflection entirely on the first
        // bind from the constructor.
        if (dynamicCmdNames.isEmpty()) return;
        try {
            CommandMap cmap = commandMap();
            if (cmap != null) {
                // Removes the names from the knownCommands table that SimpleCommandMap declares,
                // by reflection. Any failure is ignored, and the name list is cleared either way.
                Field f = SimpleCommandMap.class.getDeclaredField("knownCommands");
                f.setAccessible(true);
                Map<String, ?> known = (Map<String, ?>) f.get(cmap);
                for (String n : dynamicCmdNames) known.remove(n);
            }
        } catch (Throwable ignored) {}
        // The list is emptied even when removal failed, so names from a failed pass are not tried
        // again on the next rebind.
        dynamicCmdNames.clear();
    }

    private CommandMap commandMap() {
        // Uses the Bukkit getter when the server API has it; catching Throwable also covers the
        // linkage error thrown when that method is absent.
        try { return Bukkit.getCommandMap(); }
        catch (Throwable t1) {
            try {
                // The fallback reads the commandMap field declared on the server object's own
                // class; any failure yields null, and rebindCommands then registers nothing.
                Field f = Bukkit.getServer().getClass().getDeclaredField("commandMap");
                f.setAccessible(true);
                return (CommandMap) f.get(Bukkit.getServer());
            } catch (Throwable t2) { return null; }
        }
    }

    // ---------- JSON -> 扁平 Map<String,Object> 的极简解析 ----------

    private void parseRootJson(String json) {
        // 支持三种顶层：
        // (a) {"layouts":[{...},{...}]} 或 {"items":[...]}   — 多布局
        // (b) [{...},{...}]                — 省略顶层
        // (c) 含 "elements" 的单布局对象
        String arr = extractArray(json, "layouts");
        // extractArray matches the first occurrence of the quoted key anywhere in the text, so
        // 'layouts' is preferred over 'items' when both are present.
        if (arr == null) arr = extractArray(json, "items");
        // A bare top-level array is unwrapped by dropping its first and last characters after
        // trimming, so '[{..},{..}]' becomes '{..},{..}'.
        if (arr == null && json.trim().startsWith("[")) {
            String t = json.trim();
            arr = t.substring(1, t.length() - 1);
        }
        if (arr != null) {
            int pos = 0;
            while (pos < arr.length()) {
                // Each pass takes the next '{' and its matching '}' as one layout; commas and
                // other text between objects are skipped, and an unbalanced object ends the scan.
                int s = arr.indexOf('{', pos);
                if (s < 0) break;
                int e = matchBrace(arr, s);
                if (e < 0) break;
                String lj = arr.substring(s, e + 1);
                Map<String, Object> layout = parseLayoutObject(lj);
                Object idRaw = layout.get("id");
                if (idRaw != null && !String.valueOf(idRaw).isBlank()) {
                    // Ids are lowercased for the key, so two layouts that differ only by case
                    // collapse into one, with the later content kept at the earlier position in
                    // the LinkedHashMap.
                    layouts.put(String.valueOf(idRaw).toLowerCase(java.util.Locale.ROOT), layout);
                }
                pos = e + 1;
            }
            // Any array, even an empty one, ends the parse here, and the single-object branch is
            // not tried.
            return;
        }
        // 单布局
        if (json.contains("\"elements\"")) {
            Map<String, Object> layout = parseLayoutObject(json);
            Object idRaw = layout.get("id");
            if (idRaw != null) layouts.put(String.valueOf(idRaw).toLowerCase(java.util.Locale.ROOT), layout);
        }
    }

    /** 解析一个布局对象：取 id/title/command/aspect/background/bg_type/bg_video/elements[] */
    private Map<String, Object> parseLayoutObject(String json) {
        // Each key is found by its first quoted occurrence in the whole layout text, elements
        // included, so a layout-level key written only after the elements array would read a
        // matching element field instead.
        Map<String, Object> m = new LinkedHashMap<>();
        // A missing or blank id becomes 'main', and the command then defaults to that id; several
        // id-less layouts therefore collapse into one 'main' entry.
        String id = or(findString(json, "id"), "main");
        m.put("id", id);
        m.put("title", or(findString(json, "title"), ""));
        m.put("command", or(findString(json, "command"), id));
        double aspect = findDouble(json, "aspect", 16.0/9.0);
        // An aspect outside 0.3..4.5 is reset; for example, an aspect of 5 is stored as 16/9,
        // about 1.778.
        if (aspect < 0.3 || aspect > 4.5) aspect = 16.0/9.0;
        m.put("aspect", aspect);
        // 'background' wins over the shorter 'bg' key; the quoted needle keeps 'bg' from matching
        // 'bg_type' or 'bg_video'.
        m.put("background", or(findString(json, "background"), or(findString(json, "bg"), "")));
        m.put("bg_type", or(findString(json, "bg_type"), ""));
        m.put("bg_video", or(findString(json, "bg_video"), ""));
        // bg_fps is stored unclamped here; mapToJson applies its lower and upper limits.
        m.put("bg_fps", findDouble(json, "bg_fps", 10));
        m.put("bg_frames", findStringArray(json, "bg_frames"));
        m.put("bg_b64_enc", or(findString(json, "bg_b64_enc"), ""));
        m.put("asset_key", or(findString(json, "asset_key"), ""));
        // elements[] 子数组（可组内嵌 {} 对象）
        List<Map<String, Object>> elements = new ArrayList<>();
        String elementsArr = extractArray(json, "elements");
        if (elementsArr != null) {
            int p = 0;
            while (p < elementsArr.length()) {
                // This is the same object scan as the layout array; nested braces inside an
                // element stay with that element because matchBrace tracks depth.
                int s = elementsArr.indexOf('{', p);
                if (s < 0) break;
                int e = matchBrace(elementsArr, s);
                if (e < 0) break;
                String ej = elementsArr.substring(s, e + 1);
                Map<String, Object> em = new LinkedHashMap<>();
                // Fallback ids count the elements already added, so an id-less third element
                // becomes 'el2', and field in turn defaults to this id.
                em.put("id", or(findString(ej, "id"), "el" + elements.size()));
                em.put("type", or(findString(ej, "type"), "button"));
                em.put("x", findDouble(ej, "x", 0));
                em.put("y", findDouble(ej, "y", 0));
                em.put("w", findDouble(ej, "w", 0.1));
                em.put("h", findDouble(ej, "h", 0.08));
                em.put("image", or(findString(ej, "image"), or(findString(ej, "image_url"), "")));
                em.put("text", or(findString(ej, "text"), ""));
                em.put("color", or(findString(ej, "color"), "#FFFFFF"));
                em.put("placeholder", or(findString(ej, "placeholder"), ""));
                em.put("field", or(findString(ej, "field"), String.valueOf(em.get("id"))));
                // 输入框 password 明文/密码开关；点击后是否关闭面板
                em.put("password", Boolean.TRUE.equals(findBool(ej, "password")));
                em.put("close", Boolean.TRUE.equals(findBool(ej, "close")));
                // Only the quoted strings of the commands array are kept, in their original order.
                em.put("commands", findStringArray(ej, "commands"));
                elements.add(em);
                p = e + 1;
            }
        }
        m.put("elements", elements);
        return m;
    }

    // ====================== 默认布局 ======================

    /** 登录：欢迎语 + 密码输入 + 登录 / 注册 跳转。 */
    private Map<String, Object> defaultLogin() {
        // Built-in login panel registered as /ulogin; the input's field name 'password' and the
        // button command 'auth:login' are plain strings written into the JSON unchanged.
        Map<String, Object> m = layoutMeta("login", "登录", "ulogin");
        List<Map<String, Object>> els = new ArrayList<>();
        els.add(el("title", "label", 0.25, 0.16, 0.5, 0.08, "", "欢迎回来，{player}", "#FFE082", List.of(), false));
        els.add(el("sub", "label", 0.25, 0.26, 0.5, 0.06, "", "请输入密码登录账号", "#B0BEC5", List.of(), false));
        // A column starting at 0.28 with width 0.44 ends at 0.72, mirroring the 0.28 left offset;
        // the labels at 0.25 with width 0.5 end at 0.75 in the same way.
        els.add(input("pwd", 0.28, 0.40, 0.44, 0.08, "请输入密码", "password", true));
        els.add(el("ok", "button", 0.28, 0.54, 0.44, 0.10, "", "登 录", "#FFFFFF", List.of("auth:login"), false));
        els.add(el("to_reg", "button", 0.28, 0.68, 0.44, 0.08, "", "没有账号？去注册", "#90CAF9", List.of("hud:open:register"), false));
        m.put("elements", els);
        return m;
    }

    /** 注册：两次密码 + 注册按钮 + 回登录。 */
    private Map<String, Object> defaultRegister() {
        // Both inputs are masked but write to distinct fields, 'password' and 'confirm'.
        Map<String, Object> m = layoutMeta("register", "注册", "uregister");
        List<Map<String, Object>> els = new ArrayList<>();
        els.add(el("title", "label", 0.25, 0.12, 0.5, 0.07, "", "注册新账号 · {player}", "#FFE082", List.of(), false));
        els.add(input("pwd", 0.28, 0.28, 0.44, 0.07, "设置密码", "password", true));
        els.add(input("cfm", 0.28, 0.40, 0.44, 0.07, "确认密码", "confirm", true));
        els.add(el("ok", "button", 0.28, 0.54, 0.44, 0.10, "", "注 册", "#FFFFFF", List.of("auth:register"), false));
        els.add(el("to_login", "button", 0.28, 0.68, 0.44, 0.08, "", "已有账号？去登录", "#90CAF9", List.of("hud:open:login"), false));
        m.put("elements", els);
        return m;
    }

    private Map<String, Object> defaultLobby() {
        // lobby is the only default whose command name equals its id.
        Map<String, Object> m = layoutMeta("lobby", "大厅", "lobby");
        List<Map<String, Object>> els = new ArrayList<>();
        els.add(el("hello", "label", 0.20, 0.08, 0.60, 0.07, "", "你好，{player}", "#FFFFFF", List.of(), false));
        els.add(el("info", "label", 0.20, 0.15, 0.60, 0.05, "", "余额 {balance} · 在线 {online} · 延迟 {ping}ms", "#90CAF9", List.of(), false));
        // The last argument sets close: it is true on buttons such as spawn and shop and false on
        // the hud:open navigation buttons.
        els.add(el("start", "button", 0.35, 0.28, 0.30, 0.12, "", "开始游戏", "#FFFFFF", List.of("spawn"), true));
        // Three-column grid: x at 0.10, 0.38 and 0.66 with width 0.24 leaves 0.04 gaps and ends at
        // 0.90, mirroring the 0.10 left margin.
        els.add(el("menu", "button", 0.10, 0.48, 0.24, 0.10, "", "功能中心", "#FFFFFF", List.of("hud:open:menu"), false));
        els.add(el("bag", "button", 0.38, 0.48, 0.24, 0.10, "", "个人仓库", "#FFFFFF", List.of("hud:open:backpack"), false));
        els.add(el("shop", "button", 0.66, 0.48, 0.24, 0.10, "", "游戏商城", "#FFFFFF", List.of("shop"), true));
        els.add(el("sign", "button", 0.10, 0.66, 0.24, 0.10, "", "每日签到", "#FFE082", List.of("hud:open:signin"), false));
        els.add(el("quest", "button", 0.38, 0.66, 0.24, 0.10, "", "每日任务", "#FFE082", List.of("hud:open:quest"), false));
        els.add(el("sb", "button", 0.66, 0.66, 0.24, 0.10, "", "我的状态", "#FFFFFF", List.of("hud:open:scoreboard"), false));
        m.put("elements", els);
        return m;
    }

    private Map<String, Object> defaultMenu() {
        // Five rows of three 0.26-wide buttons at x 0.08, 0.37 and 0.66 (right edge 0.92),
        // stepping 0.12 down from y 0.16 to 0.64.
        Map<String, Object> m = layoutMeta("menu", "功能中心", "umenu");
        List<Map<String, Object>> els = new ArrayList<>();
        els.add(el("title", "label", 0.25, 0.06, 0.5, 0.06, "", "功能中心", "#FFE082", List.of(), false));
        els.add(el("b1", "button", 0.08, 0.16, 0.26, 0.09, "", "签到", "#FFFFFF", List.of("hud:open:signin"), false));
        els.add(el("b2", "button", 0.37, 0.16, 0.26, 0.09, "", "任务", "#FFFFFF", List.of("hud:open:quest"), false));
        els.add(el("b3", "button", 0.66, 0.16, 0.26, 0.09, "", "仓库", "#FFFFFF", List.of("hud:open:backpack"), false));
        els.add(el("b4", "button", 0.08, 0.28, 0.26, 0.09, "", "商城", "#FFFFFF", List.of("shop"), true));
        els.add(el("b5", "button", 0.37, 0.28, 0.26, 0.09, "", "交易所", "#FFFFFF", List.of("market"), true));
        els.add(el("b6", "button", 0.66, 0.28, 0.26, 0.09, "", "社交传送", "#FFFFFF", List.of("hud:open:social"), false));
        els.add(el("b7", "button", 0.08, 0.40, 0.26, 0.09, "", "邮件", "#FFFFFF", List.of("mail"), false));
        els.add(el("b8", "button", 0.37, 0.40, 0.26, 0.09, "", "抽奖", "#FFFFFF", List.of("crate"), true));
        els.add(el("b9", "button", 0.66, 0.40, 0.26, 0.09, "", "礼包", "#FFFFFF", List.of("kit"), false));
        els.add(el("b10", "button", 0.08, 0.52, 0.26, 0.09, "", "我的状态", "#FFFFFF", List.of("hud:open:scoreboard"), false));
        els.add(el("b11", "button", 0.37, 0.52, 0.26, 0.09, "", "RPG", "#FFFFFF", List.of("rpg"), true));
        els.add(el("b12", "button", 0.66, 0.52, 0.26, 0.09, "", "副本", "#FFFFFF", List.of("dungeon"), true));
        els.add(el("b13", "button", 0.08, 0.64, 0.26, 0.09, "", "更多玩法", "#FFFFFF", List.of("hud:open:extras"), false));
        els.add(el("b14", "button", 0.37, 0.64, 0.26, 0.09, "", "余额", "#FFFFFF", List.of("bal"), false));
        els.add(el("back", "button", 0.66, 0.64, 0.26, 0.09, "", "返回大厅", "#90CAF9", List.of("hud:open:lobby"), false));
        m.put("elements", els);
        return m;
    }

    private Map<String, Object> defaultBackpack() {
        // Registered as /ubag; only the button that runs bp closes the panel.
        Map<String, Object> m = layoutMeta("backpack", "背包菜单", "ubag");
        List<Map<String, Object>> els = new ArrayList<>();
        els.add(el("title", "label", 0.25, 0.18, 0.5, 0.08, "", "玩家背包", "#FFE082", List.of(), false));
        els.add(el("open", "button", 0.28, 0.40, 0.44, 0.12, "", "打开仓库", "#FFFFFF", List.of("bp"), true));
        els.add(el("back", "button", 0.28, 0.58, 0.44, 0.10, "", "返回大厅", "#90CAF9", List.of("hud:open:lobby"), false));
        m.put("elements", els);
        return m;
    }

    private Map<String, Object> defaultSignin() {
        // Registered as /usign; the signin button leaves the panel open.
        Map<String, Object> m = layoutMeta("signin", "每日签到", "usign");
        List<Map<String, Object>> els = new ArrayList<>();
        els.add(el("title", "label", 0.25, 0.18, 0.5, 0.08, "", "每日签到", "#FFE082", List.of(), false));
        els.add(el("tip", "label", 0.20, 0.30, 0.6, 0.06, "", "连续签到可拿更多金币与里程碑奖励", "#B0BEC5", List.of(), false));
        els.add(el("do", "button", 0.28, 0.46, 0.44, 0.12, "", "立即签到", "#FFFFFF", List.of("signin"), false));
        els.add(el("back", "button", 0.28, 0.64, 0.44, 0.10, "", "返回大厅", "#90CAF9", List.of("hud:open:lobby"), false));
        m.put("elements", els);
        return m;
    }

    private Map<String, Object> defaultQuest() {
        // The claim buttons carry their slot number in the command, from quest:claim:1 to
        // quest:claim:3.
        Map<String, Object> m = layoutMeta("quest", "每日任务", "uquest");
        List<Map<String, Object>> els = new ArrayList<>();
        els.add(el("title", "label", 0.25, 0.10, 0.5, 0.07, "", "每日任务", "#FFE082", List.of(), false));
        els.add(el("tip", "label", 0.15, 0.20, 0.7, 0.06, "", "详情已发到聊天栏 · 完成后点下方领取", "#B0BEC5", List.of(), false));
        els.add(el("refresh", "button", 0.28, 0.30, 0.44, 0.08, "", "查看任务进度", "#FFFFFF", List.of("quest"), false));
        els.add(el("c1", "button", 0.10, 0.44, 0.24, 0.10, "", "领取 #1", "#FFFFFF", List.of("quest:claim:1"), false));
        els.add(el("c2", "button", 0.38, 0.44, 0.24, 0.10, "", "领取 #2", "#FFFFFF", List.of("quest:claim:2"), false));
        els.add(el("c3", "button", 0.66, 0.44, 0.24, 0.10, "", "领取 #3", "#FFFFFF", List.of("quest:claim:3"), false));
        els.add(el("back", "button", 0.28, 0.66, 0.44, 0.10, "", "返回大厅", "#90CAF9", List.of("hud:open:lobby"), false));
        m.put("elements", els);
        return m;
    }

    private Map<String, Object> defaultSocial() {
        Map<String, Object> m = layoutMeta("social", "社交传送", "usocial");
        List<Map<String, Object>> els = new ArrayList<>();
        els.add(el("title", "label", 0.25, 0.10, 0.5, 0.07, "", "社交 · 传送", "#FFE082", List.of(), false));
        els.add(el("home",  "button", 0.10, 0.26, 0.24, 0.10, "", "回家",   "#FFFFFF", List.of("home"), true));
        els.add(el("spawn", "button", 0.38, 0.26, 0.24, 0.10, "", "出生点", "#FFFFFF", List.of("spawn"), true));
        els.add(el("warp",  "button", 0.66, 0.26, 0.24, 0.10, "", "地标",   "#FFFFFF", List.of("warp"), true));
        els.add(el("rtp",   "button", 0.10, 0.42, 0.24, 0.10, "", "随机传送", "#FFFFFF", List.of("rtp"), true));
        els.add(el("sethome","button",0.38, 0.42, 0.24, 0.10, "", "设置家", "#FFFFFF", List.of("sethome"), false));
        // This button's single command starts with 'msg:' and carries its text with a '&' colour
        // code.
        els.add(el("tpa",   "button", 0.66, 0.42, 0.24, 0.10, "", "TPA说明", "#FFFFFF", List.of("msg:&e用法: /tpa 玩家名"), false));
        els.add(el("back",  "button", 0.28, 0.62, 0.44, 0.10, "", "返回功能中心", "#90CAF9", List.of("hud:open:menu"), false));
        m.put("elements", els);
        return m;
    }

    private Map<String, Object> defaultExtras() {
        // Registered as /uextras; this is one of the three defaults that ensureMissingDefaults
        // restores when missing.
        Map<String, Object> m = layoutMeta("extras", "更多玩法", "uextras");
        List<Map<String, Object>> els = new ArrayList<>();
        els.add(el("title", "label", 0.25, 0.08, 0.5, 0.06, "", "更多玩法", "#FFE082", List.of(), false));
        els.add(el("mail",    "button", 0.10, 0.20, 0.24, 0.10, "", "领取邮件", "#FFFFFF", List.of("mail"), false));
        els.add(el("crate",   "button", 0.38, 0.20, 0.24, 0.10, "", "抽奖箱",   "#FFFFFF", List.of("crate"), true));
        els.add(el("kit",     "button", 0.66, 0.20, 0.24, 0.10, "", "礼包",     "#FFFFFF", List.of("kit"), false));
        els.add(el("top",     "button", 0.10, 0.34, 0.24, 0.10, "", "金币排行", "#FFFFFF", List.of("top"), false));
        els.add(el("pt",      "button", 0.38, 0.34, 0.24, 0.10, "", "在线时长", "#FFFFFF", List.of("playtime"), false));
        els.add(el("ptop",    "button", 0.66, 0.34, 0.24, 0.10, "", "时长排行", "#FFFFFF", List.of("top:playtime"), false));
        els.add(el("rpg",     "button", 0.10, 0.48, 0.24, 0.10, "", "RPG面板", "#FFFFFF", List.of("rpg"), true));
        els.add(el("dungeon", "button", 0.38, 0.48, 0.24, 0.10, "", "副本",     "#FFFFFF", List.of("dungeon"), true));
        els.add(el("claim",   "button", 0.66, 0.48, 0.24, 0.10, "", "圈地",     "#FFFFFF", List.of("claim"), true));
        els.add(el("trash",   "button", 0.10, 0.62, 0.24, 0.10, "", "垃圾桶",   "#FFFFFF", List.of("trash"), true));
        els.add(el("ec",      "button", 0.38, 0.62, 0.24, 0.10, "", "末影箱",   "#FFFFFF", List.of("enderchest"), true));
        els.add(el("back",    "button", 0.66, 0.62, 0.24, 0.10, "", "返回大厅", "#90CAF9", List.of("hud:open:lobby"), false));
        m.put("elements", els);
        return m;
    }

    /**
     * 「我的状态」布局：标签中的 {player}/{money}/{online}/{ping}/{world}/{level}/{playtime}
     * 以占位符原文发出。
     */
    private Map<String, Object> defaultScoreboard() {
        // Registered as /ustats although it is stored under 'scoreboard'; its refresh button runs
        // hud:open:scoreboard on the same layout.
        Map<String, Object> m = layoutMeta("scoreboard", "我的状态", "ustats");
        List<Map<String, Object>> els = new ArrayList<>();
        els.add(el("title", "label", 0.28, 0.08, 0.44, 0.07, "", "服务器", "#FFB74D", List.of(), false));
        els.add(el("line1", "label", 0.28, 0.16, 0.44, 0.04, "", "─────────────", "#90A4AE", List.of(), false));
        els.add(el("p", "label", 0.28, 0.22, 0.44, 0.05, "", "玩家: {player}", "#FFFFFF", List.of(), false));
        els.add(el("m", "label", 0.28, 0.28, 0.44, 0.05, "", "金币: {money}", "#FFE082", List.of(), false));
        els.add(el("o", "label", 0.28, 0.34, 0.44, 0.05, "", "在线: {online}", "#81D4FA", List.of(), false));
        els.add(el("ping", "label", 0.28, 0.40, 0.44, 0.05, "", "延迟: {ping}ms", "#CE93D8", List.of(), false));
        els.add(el("w", "label", 0.28, 0.46, 0.44, 0.05, "", "世界: {world}", "#B0BEC5", List.of(), false));
        els.add(el("lv", "label", 0.28, 0.52, 0.44, 0.05, "", "等级: {level} · 时长 {playtime}", "#A5D6A7", List.of(), false));
        els.add(el("line2", "label", 0.28, 0.58, 0.44, 0.04, "", "─────────────", "#90A4AE", List.of(), false));
        els.add(el("refresh", "button", 0.28, 0.66, 0.20, 0.09, "", "刷新", "#FFFFFF", List.of("hud:open:scoreboard"), false));
        els.add(el("back", "button", 0.52, 0.66, 0.20, 0.09, "", "返回", "#90CAF9", List.of("hud:open:lobby"), false));
        m.put("elements", els);
        return m;
    }

    /**
     * Sets header fields only; each caller adds elements, and mapToJson supplies defaults for the
     * bg fields left out here.
     */
    private static Map<String, Object> layoutMeta(String id, String title, String cmd) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("title", title);
        m.put("command", cmd);
        m.put("aspect", 16.0/9.0);
        m.put("background", "");
        return m;
    }

    private static Map<String, Object> el(String id, String type, double x, double y, double w, double h,
                                           String image, String text, String color, List<String> cmds, boolean close) {
        // Plain element: field mirrors the id, there is no placeholder and it is never masked;
        // cmds is stored as given.
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("id", id); e.put("type", type);
        e.put("x", x); e.put("y", y); e.put("w", w); e.put("h", h);
        e.put("image", image); e.put("text", text); e.put("color", color);
        e.put("placeholder", ""); e.put("field", id); e.put("password", false);
        e.put("commands", cmds); e.put("close", close);
        return e;
    }

    private static Map<String, Object> input(String id, double x, double y, double w, double h,
                                              String ph, String field, boolean pwd) {
        // Builds on el with type 'input', empty text and no commands, then overrides the three
        // input-only fields.
        Map<String, Object> e = el(id, "input", x, y, w, h, "", "", "#FFFFFF", List.of(), false);
        e.put("placeholder", ph); e.put("field", field); e.put("password", pwd);
        return e;
    }

    /** 把内部 Map 序列化为 JSON。 */
    private String mapToJson(Map<String, Object> m) {
        // Writes keys in a fixed order and fills or clamps values the stored map may lack, since
        // maps from YAML, defaults and cloud JSON carry different subsets of fields.
        StringBuilder sb = new StringBuilder();
        Object id = m.get("id");
        // 命令名字段为空时回退为 id
        Object cmd = m.get("command");
        if (cmd == null || String.valueOf(cmd).isBlank()) cmd = id;
        sb.append('{');
        sb.append("\"id\":\"").append(esc(String.valueOf(id))).append("\",");
        sb.append("\"title\":\"").append(esc(String.valueOf(m.get("title") != null ? m.get("title") : ""))).append("\",");
        sb.append("\"command\":\"").append(esc(String.valueOf(cmd))).append("\",");
        Object aspectRaw = m.get("aspect");
        // Aspect accepts a Number or numeric text; anything else, or a value outside 0.3..4.5,
        // becomes 16/9 and is written via Double.toString as 1.7777777777777777.
        double asp = aspectRaw instanceof Number n ? n.doubleValue() :
                (aspectRaw != null ? safeParseDouble(String.valueOf(aspectRaw), 16.0/9.0) : (16.0/9.0));
        if (asp < 0.3 || asp > 4.5) asp = 16.0/9.0;
        sb.append("\"aspect\":").append(asp).append(',');
        sb.append("\"background\":\"").append(esc(String.valueOf(m.get("background") != null ? m.get("background") : ""))).append("\",");
        sb.append("\"bg_type\":\"").append(esc(String.valueOf(m.get("bg_type") != null ? m.get("bg_type") : ""))).append("\",");
        sb.append("\"bg_video\":\"").append(esc(String.valueOf(m.get("bg_video") != null ? m.get("bg_video") : ""))).append("\",");
        // 统一资产密钥：优先使用布局自带 asset_key，其次走配置 modules.hudui.asset-key
        Object assetKeyRaw = m.get("asset_key");
        if (assetKeyRaw == null || String.valueOf(assetKeyRaw).isBlank()) {
            // The config fallback is read at each call rather than stored in the layout.
            assetKeyRaw = plugin.getConfig().getString("modules.hudui.asset-key", "");
        }
        // asset_key is left out of the output entirely, rather than sent empty, when neither
        // source has one.
        if (assetKeyRaw != null && !String.valueOf(assetKeyRaw).isBlank()) {
            sb.append("\"asset_key\":\"").append(esc(String.valueOf(assetKeyRaw))).append("\",");
        }
        // bg_b64_enc 存在时下发，同时帧数上限由 48 降为 24
        Object bgB64Enc = m.get("bg_b64_enc");
        boolean hasB64Enc = bgB64Enc != null && !String.valueOf(bgB64Enc).isBlank();
        if (hasB64Enc) {
            sb.append("\"bg_b64_enc\":\"").append(esc(String.valueOf(bgB64Enc))).append("\",");
        }
        // bg_fps：缺省或小于 1 时取 10，上限 30
        Object bgFpsRaw = m.get("bg_fps");
        // Example: a bg_fps of 0 becomes 10, 45 becomes 30, and the text '12.5' parses to 12.5;
        // the value is always written as a double, such as 10.0.
        double bgFps = bgFpsRaw instanceof Number bn ? bn.doubleValue()
                : (bgFpsRaw != null ? safeParseDouble(String.valueOf(bgFpsRaw), 10) : 10);
        if (bgFps < 1) bgFps = 10;
        if (bgFps > 30) bgFps = 30;
        sb.append("\"bg_fps\":").append(bgFps).append(',');
        sb.append("\"bg_frames\":[");
        Object fr = m.get("bg_frames");
        if (fr instanceof List<?> fl) {
            boolean ffirst = true;
            int n = 0;
            int total = 0;
            // Frames are counted in a first pass because only the List type is known here.
            for (Object o : fl) total++;
            int cap = hasB64Enc ? 24 : 48;
            // 帧数超过上限时按步长抽帧，并跳过视频文件
            int stride = total > cap ? Math.max(1, total / cap) : 1;
            int idx = 0;
            for (Object o : fl) {
                // While nothing has been written, stride skipping is suspended, so blank or video
                // entries at the start push selection onto the next usable frame; once n > 0, only
                // indices that are multiples of stride pass.
                if (idx++ % stride != 0 && n > 0) continue;
                String s = String.valueOf(o);
                if (s == null || s.isBlank()) continue;
                String low = s.toLowerCase(java.util.Locale.ROOT);
                // Entries whose lowercased text contains .mp4 or .webm anywhere are dropped and do
                // not count toward the cap.
                if (low.contains(".mp4") || low.contains(".webm")) continue;
                if (!ffirst) sb.append(',');
                ffirst = false;
                sb.append('"').append(esc(s)).append('"');
                if (++n >= cap) break;
            }
        }
        sb.append("],");
        sb.append("\"elements\":[");
        Object els = m.get("elements");
        if (els instanceof List<?> list) {
            boolean first = true;
            for (Object o : list) {
                // Entries that are not maps are skipped without leaving a gap or a stray comma.
                if (!(o instanceof Map<?,?> em)) continue;
                if (!first) sb.append(',');
                first = false;
                sb.append('{');
                sb.append("\"id\":\"").append(esc(String.valueOf(em.get("id")))).append("\",");
                sb.append("\"type\":\"").append(esc(String.valueOf(em.get("type") != null ? em.get("type") : "button"))).append("\",");
                // Coordinates are appended raw: a Double prints as, for example, 0.28, and a
                // missing value prints as the JSON literal null.
                sb.append("\"x\":").append(em.get("x")).append(',');
                sb.append("\"y\":").append(em.get("y")).append(',');
                sb.append("\"w\":").append(em.get("w")).append(',');
                sb.append("\"h\":").append(em.get("h")).append(',');
                sb.append("\"image\":\"").append(esc(String.valueOf(em.get("image") != null ? em.get("image") : ""))).append("\",");
                sb.append("\"text\":\"").append(esc(String.valueOf(em.get("text") != null ? em.get("text") : ""))).append("\",");
                sb.append("\"color\":\"").append(esc(String.valueOf(em.get("color") != null ? em.get("color") : "#FFFFFF"))).append("\",");
                sb.append("\"placeholder\":\"").append(esc(String.valueOf(em.get("placeholder") != null ? em.get("placeholder") : ""))).append("\",");
                // A missing field falls back to the element id, matching the default that
                // parseLayoutObject and el apply.
                sb.append("\"field\":\"").append(esc(String.valueOf(em.get("field") != null ? em.get("field") : em.get("id")))).append("\",");
                // Only an actual Boolean TRUE counts; a stored string 'true' prints false.
                sb.append("\"password\":").append(Boolean.TRUE.equals(em.get("password"))).append(',');
                sb.append("\"close\":").append(Boolean.TRUE.equals(em.get("close"))).append(',');
                sb.append("\"commands\":[");
                Object cmds = em.get("commands");
                if (cmds instanceof List<?> cl) {
                    boolean ff = true;
                    for (Object c : cl) {
                        if (!ff) sb.append(',');
                        ff = false;
                        // Each command is escaped and quoted as a string, whatever type the list
                        // holds.
                        sb.append('"').append(esc(String.valueOf(c))).append('"');
                    }
                }
                sb.append("]}");
            }
        }
        sb.append("]}");
        return sb.toString();
    }

    private static String esc(String s) {
        if (s == null) return "";
        // Backslashes are doubled first so the backslashes added for quotes and newlines are not
        // doubled again; other control characters, such as tab or carriage return, pass through
        // unescaped.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    /**
     * Blank counts as missing: or("  ", "x") returns "x".
     */
    private static String or(String a, String b) { return a != null && !a.isBlank() ? a : b; }

    // ============== 轻量 JSON 提取工具 ==============

    /** 在 json 中按键名查找字符串（仅处理单字符转义）。 */
    private static String findString(String json, String key) {
        // Finds the first quoted key anywhere in the text, then the first colon after it; a value
        // that is not a string, such as a number or null, returns null.
        String needle = "\"" + key + "\"";
        int idx = json.indexOf(needle);
        if (idx < 0) return null;
        int colon = json.indexOf(':', idx + needle.length());
        if (colon < 0) return null;
        int q1 = colon + 1;
        while (q1 < json.length() && Character.isWhitespace(json.charAt(q1))) q1++;
        if (q1 >= json.length() || json.charAt(q1) != '"') return null;
        int q2 = q1 + 1;
        StringBuilder sb = new StringBuilder();
        while (q2 < json.length()) {
            char c = json.charAt(q2);
            // An escape keeps only the character after the backslash, so an escaped n yields the
            // letter n; an unterminated string returns everything up to the end.
            if (c == '\\' && q2 + 1 < json.length()) { sb.append(json.charAt(q2 + 1)); q2 += 2; continue; }
            if (c == '"') break;
            sb.append(c); q2++;
        }
        return sb.toString();
    }

    private static Double findDouble(String json, String key, double def) {
        String needle = "\"" + key + "\"";
        int idx = json.indexOf(needle);
        if (idx < 0) return def;
        int colon = json.indexOf(':', idx + needle.length());
        if (colon < 0) return def;
        int p = colon + 1;
        while (p < json.length() && Character.isWhitespace(json.charAt(p))) p++;
        // Example: for "x": 0.25, the scan stops at the comma and parses 0.25; a quoted number or
        // a word such as true gives an empty slice, and def is returned.
        int q = p;
        while (q < json.length() && "0123456789.+-eE".indexOf(json.charAt(q)) >= 0) q++;
        try { return Double.parseDouble(json.substring(p, q)); }
        catch (Exception ex) { return def; }
    }

    /** 读取布尔字段：输入框是否密码模式；点击后是否关闭面板。 */
    private static Boolean findBool(String json, String key) {
        String needle = "\"" + key + "\"";
        int idx = json.indexOf(needle);
        if (idx < 0) return null;
        int colon = json.indexOf(':', idx + needle.length());
        if (colon < 0) return null;
        // Everything after the colon is trimmed and lowercased, so TRUE also counts, while a
        // quoted "true" starts with a quote and gives null.
        String rest = json.substring(colon + 1).trim().toLowerCase(java.util.Locale.ROOT);
        if (rest.startsWith("true")) return true;
        if (rest.startsWith("false")) return false;
        return null;
    }

    private static List<String> findStringArray(String json, String key) {
        List<String> out = new ArrayList<>();
        // Every double-quoted run inside the array text becomes one entry, in order; numbers and
        // bare words are skipped, and a missing array yields an empty mutable list.
        String arr = extractArray(json, key);
        if (arr == null) return out;
        int p = 0;
        while (p < arr.length()) {
            int a = arr.indexOf('"', p);
            if (a < 0) break;
            int b = a + 1;
            StringBuilder sb = new StringBuilder();
            while (b < arr.length()) {
                char c = arr.charAt(b);
                if (c == '\\' && b + 1 < arr.length()) { sb.append(arr.charAt(b + 1)); b += 2; continue; }
                if (c == '"') break;
                sb.append(c); b++;
            }
            out.add(sb.toString());
            // Scanning resumes after the closing quote so that quote is not taken as the next
            // opening one.
            p = b + 1;
        }
        return out;
    }

    private static String extractArray(String json, String key) {
        // Takes the first '[' after the key, wherever it is, and returns the text between it and
        // its matching ']' without the brackets; brackets inside string values are counted too,
        // and an unbalanced array gives null.
        int k = json.indexOf("\"" + key + "\"");
        if (k < 0) return null;
        int lb = json.indexOf('[', k);
        if (lb < 0) return null;
        int depth = 0;
        for (int i = lb; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '[') depth++;
            else if (c == ']') { depth--; if (depth == 0) return json.substring(lb + 1, i); }
        }
        return null;
    }

    private static int matchBrace(String s, int open) {
        // Depth starts at zero with a '{' expected at open, and the index returned is the brace
        // that brings depth back to zero, or -1 when input ends first; braces inside strings are
        // counted too.
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '{') depth++;
            else if (c == '}') { depth--; if (depth == 0) return i; }
        }
        return -1;
    }

    private static double safeParseDouble(String s, double def) {
        // Any parse failure, including a null string, falls back to def.
        try { return Double.parseDouble(s); } catch (Exception e) { return def; }
    }
}
