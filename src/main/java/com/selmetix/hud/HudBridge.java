package com.selmetix.hud;

import com.selmetix.SelmeTix;
import com.selmetix.auth.AuthService;
import com.selmetix.util.MessageUtil;
import com.selmetix.vac.VacBridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * 专端 HUD 桥接：通道 {@code selmetix:hud}，帧格式同 VacBridge（类型字符串在前；字符串 = VarInt 长度 + UTF-8）。
 * 客户端 → 服务端：{@code hello ver}（声明已装专端）、{@code click layoutId elementId int n (field value)×n}。
 * 服务端 → 客户端：{@code open json}（HudLayoutStore.toOpenPacketJson，占位符已填好）、{@code close}。
 * 按钮动作按 布局+元素 id 在服务端查表执行，不信任客户端发来的命令文本。
 */
public final class HudBridge implements PluginMessageListener {

    public static final String CHANNEL = "selmetix:hud";

    private final SelmeTix plugin;
    private final HudLayoutStore store;
    private final Set<UUID> mods = ConcurrentHashMap.newKeySet();
    /** The layout each player has open; clicks for any other layout are ignored. */
    private final Map<UUID, String> openLayout = new ConcurrentHashMap<>();

    public HudBridge(SelmeTix plugin, HudLayoutStore store) {
        this.plugin = plugin;
        this.store = store;
        Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
        Bukkit.getMessenger().registerIncomingPluginChannel(plugin, CHANNEL, this);
    }

    public boolean enabled() {
        return plugin.moduleActive("hudui");
    }

    public boolean hasMod(Player p) {
        return p != null && mods.contains(p.getUniqueId());
    }

    public void forget(Player p) {
        if (p == null) return;
        mods.remove(p.getUniqueId());
        openLayout.remove(p.getUniqueId());
    }

    public void open(Player p, String layoutId) {
        if (!hasMod(p)) {
            String url = plugin.getConfig().getString("modules.hudui.download-url", "https://client-portal.example/download.php");
            MessageUtil.send(p, "&e该界面需要专用客户端，下载地址: &f" + url);
            return;
        }
        String json = store.toOpenPacketJson(layoutId);
        if (json == null) {
            MessageUtil.send(p, "&c布局不存在: " + layoutId);
            return;
        }
        openLayout.put(p.getUniqueId(), String.valueOf(store.get(layoutId).get("id")).toLowerCase());
        send(p, "open", fill(p, json));
    }

    public void close(Player p) {
        if (p == null || openLayout.remove(p.getUniqueId()) == null) return;
        send(p, "close", null);
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!CHANNEL.equals(channel) || player == null || message == null || !enabled()) return;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            String type = VacBridge.readUtf(in);
            if ("hello".equalsIgnoreCase(type)) {
                if (mods.add(player.getUniqueId())) onAnnounce(player);
            } else if ("click".equalsIgnoreCase(type) && hasMod(player)) {
                String layoutId = VacBridge.readUtf(in).toLowerCase();
                String elementId = VacBridge.readUtf(in);
                Map<String, String> fields = new HashMap<>();
                int n = in.available() >= 4 ? in.readInt() : 0;
                for (int i = 0; i < n && i < 32; i++) fields.put(VacBridge.readUtf(in), VacBridge.readUtf(in));
                if (layoutId.equals(openLayout.get(player.getUniqueId()))) click(player, layoutId, elementId, fields);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[HUD] bad packet from " + player.getName() + ": " + e.getMessage());
        }
    }

    /** 首次声明：需登录时按云端注册状态打开登录/注册界面，否则按 open-on-join 打开大厅。 */
    private void onAnnounce(Player p) {
        AuthService auth = plugin.getAuthService();
        var cfg = plugin.getConfig();
        if (cfg.getBoolean("modules.hudui.auto-detect-account", true) && auth != null && !auth.isLoggedIn(p)) {
            auth.checkRegisteredAsync(p, reg -> {
                if (p.isOnline() && !auth.isLoggedIn(p)) {
                    open(p, reg ? cfg.getString("modules.hudui.login-layout", "login")
                            : cfg.getString("modules.hudui.register-layout", "register"));
                }
            });
        } else if (cfg.getBoolean("modules.hudui.open-on-join", false)) {
            open(p, cfg.getString("modules.hudui.join-layout", "lobby"));
        }
    }

    private void click(Player p, String layoutId, String elementId, Map<String, String> fields) {
        Map<String, Object> layout = store.get(layoutId);
        if (layout == null || !(layout.get("elements") instanceof List<?> els)) return;
        for (Object o : els) {
            if (!(o instanceof Map<?, ?> el) || !elementId.equals(String.valueOf(el.get("id")))) continue;
            if (Boolean.TRUE.equals(el.get("close"))) close(p);
            if (el.get("commands") instanceof List<?> cmds) {
                for (Object c : cmds) action(p, String.valueOf(c).trim(), fields);
            }
            return;
        }
    }

    private void action(Player p, String cmd, Map<String, String> fields) {
        AuthService auth = plugin.getAuthService();
        if (cmd.equals("auth:login") && auth != null) {
            auth.loginAsync(p, fields.getOrDefault("password", ""), () -> {
                MessageUtil.send(p, "&a登录成功，欢迎回来！");
                close(p);
            }, err -> MessageUtil.send(p, "&c" + err));
        } else if (cmd.equals("auth:register") && auth != null) {
            String pass = fields.getOrDefault("password", "");
            if (!pass.equals(fields.getOrDefault("confirm", pass))) {
                MessageUtil.send(p, "&c两次密码不一致");
            } else if (pass.length() < 6) {
                MessageUtil.send(p, "&c密码至少 6 位");
            } else {
                auth.registerAsync(p, p.getName(), pass, () -> {
                    MessageUtil.send(p, "&a注册成功并已登录！");
                    close(p);
                }, err -> MessageUtil.send(p, "&c" + err));
            }
        } else if (cmd.startsWith("hud:open:")) {
            open(p, cmd.substring("hud:open:".length()));
        } else if (cmd.startsWith("msg:")) {
            MessageUtil.send(p, cmd.substring(4));
        } else if (!cmd.isEmpty()) {
            // As if typed: command preprocess listeners (login gate, jail...) still apply.
            // "quest:claim:1" becomes /quest claim 1.
            p.chat("/" + (cmd.startsWith("/") ? cmd.substring(1) : cmd).replace(':', ' '));
        }
    }

    private String fill(Player p, String json) {
        String bal = "0";
        if (plugin.getEconomyService() != null) bal = plugin.getEconomyService().format(plugin.getEconomyService().getBalance(p));
        long sec = plugin.getRewardExtras() != null ? plugin.getRewardExtras().getPlaySeconds(p.getUniqueId()) : 0L;
        return json.replace("{player}", esc(p.getName()))
                .replace("{balance}", esc(bal)).replace("{money}", esc(bal))
                .replace("{online}", String.valueOf(Bukkit.getOnlinePlayers().size()))
                .replace("{ping}", String.valueOf(p.getPing()))
                .replace("{world}", esc(p.getWorld().getName()))
                .replace("{level}", String.valueOf(p.getLevel()))
                .replace("{playtime}", (sec / 3600L) + "h" + (sec % 3600L / 60L) + "m");
    }

    private void send(Player p, String type, String payload) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            VacBridge.writeUtf(data, type);
            if (payload != null) VacBridge.writeUtf(data, payload);
            p.sendPluginMessage(plugin, CHANNEL, out.toByteArray());
        } catch (Exception e) {
            plugin.getLogger().warning("[HUD] send failed: " + e.getMessage());
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
