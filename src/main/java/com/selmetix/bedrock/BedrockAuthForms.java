/*
 * Runs Bedrock login and registration through modal forms, with chat commands as a fallback.
 * offerLoginOrRegister() decides what to show. The form senders record the form kind pending for
 * the player's UUID and send the form JSON. handleFormResponse() takes that record, parses the
 * answer array and calls doRegister() or doLogin(). These go through AuthService when there is
 * both a Bukkit player and an auth service, and through the bridge's cloud calls otherwise.
 * handleCommand() offers the same two actions from chat, and sendTip() sends a system chat line,
 * logging it instead if sending throws.
 */
package com.selmetix.bedrock;

import com.selmetix.SelmeTix;
import com.selmetix.auth.AuthService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.entity.Player;
import org.cloudburstmc.protocol.bedrock.packet.ModalFormRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.ModalFormResponsePacket;
import org.cloudburstmc.protocol.bedrock.packet.TextPacket;

/**
 * Bedrock modal form（登录/注册）— 优先表单，聊天指令兜底。
 */
public final class BedrockAuthForms {

    /**
     * These values mark which kind of form is pending. FORM_LOGIN also seeds formSeq, so the first
     * id sent is 91002.
     */
    private static final int FORM_LOGIN = 91001;
    private static final int FORM_REGISTER = 91002;

    private final SelmeTix plugin;
    private final BedrockBridgeService bridge;
    /**
     * One entry per player UUID holds the kind of the last form sent. The response's form id is
     * never compared; this kind alone decides how the answer is read.
     */
    private final Map<String, Integer> pendingForm = new ConcurrentHashMap<>();
    private final AtomicInteger formSeq = new AtomicInteger(FORM_LOGIN);

    public BedrockAuthForms(SelmeTix plugin, BedrockBridgeService bridge) {
        this.plugin = plugin;
        this.bridge = bridge;
    }

    /** spawn 后按注册状态提示登录或注册 */
    public void onSpawned(BedrockPlaySession play) { offerLoginOrRegister(play); }

    public void offerLoginOrRegister(BedrockPlaySession play) {
        AuthService auth = bridge.registry().auth();
        if (auth == null || !auth.enabled() || !auth.requireLogin()) {
            sendTip(play, "欢迎，" + play.displayName);
            return;
        }
        Player player = play.bukkitPlayer;
        // && binds tighter than ||, so the player counts as logged in if AuthService says so or
        // the registry has them marked as authed.
        if (player != null && auth.isLoggedIn(player) || bridge.registry().isAuthed(play.uuid)) {
            sendTip(play, "已登录");
            return;
        }
        if (player != null) {
            auth.checkRegisteredAsync(player, registered -> {
                // The check runs asynchronously, so the session may have ended by the time it
                // returns; in that case nothing is sent.
                if (!play.spawned.get()) return;
                if (registered) {
                    sendTip(play, "账号已注册，请登录");
                    sendLoginForm(play);
                } else {
                    sendTip(play, "尚未注册，请注册账号");
                    sendRegisterForm(play);
                }
            });
            return;
        }
        // With no Bukkit player, registration is offered directly; existing accounts must log in
        // from chat.
        sendTip(play, "请完成注册（已有账号请聊天 /login <密码>）");
        sendRegisterForm(play);
    }

    public void sendLoginForm(BedrockPlaySession play) {
        int id = formSeq.incrementAndGet();
        pendingForm.put(play.uuid.toString(), FORM_LOGIN);
        // The backslash before the closing quotes stops the text block from adding a trailing
        // newline.
        String json = """
                {"type":"custom_form","title":"登录","content":[{"type":"label","text":"输入密码登录 SelmeTix 账号"},{"type":"input","text":"密码","placeholder":"password","default":""}]}\
                """;
        sendForm(play, id, json);
    }

    public void sendRegisterForm(BedrockPlaySession play) {
        int id = formSeq.incrementAndGet();
        pendingForm.put(play.uuid.toString(), FORM_REGISTER);
        String json = """
                {"type":"custom_form","title":"注册","content":[{"type":"label","text":"注册后与网页入口同一账号"},{"type":"input","text":"密码","placeholder":"password","default":""},{"type":"input","text":"确认密码","placeholder":"confirm","default":""}]}\
                """;
        sendForm(play, id, json);
    }

    private void sendForm(BedrockPlaySession play, int id, String json) {
        try {
            ModalFormRequestPacket formPacket = new ModalFormRequestPacket();
            formPacket.setFormId(id);
            formPacket.setFormData(json);
            play.net.sendPacket(formPacket);
        } catch (Throwable ex) {
            sendTip(play, "表单不可用，请聊天: /register <密码> <确认> 或 /login <密码>");
        }
    }

    public void handleFormResponse(BedrockPlaySession play, ModalFormResponsePacket packet) {
        // Removing the entry means each form answer is handled once; answers with no pending form
        // are ignored.
        Integer kind = pendingForm.remove(play.uuid.toString());
        if (kind == null) return;
        String raw = packet.getFormData();
        // A closed form answers with null or blank data, which counts as a cancel.
        if (raw == null || raw.isBlank() || "null".equalsIgnoreCase(raw.trim())) {
            sendTip(play, "已取消。聊天指令: /login <密码> 或 /register <密码> <确认>");
            return;
        }
        // Label answers are null and get skipped, so fields[0] is the first input. A register
        // answer of [null,"a","b"] gives ["a","b"].
        String[] fields = parseFormArray(raw);
        if (kind == FORM_REGISTER) {
            if (fields.length < 2) {
                sendTip(play, "请填写密码与确认密码");
                return;
            }
            if (!fields[0].equals(fields[1])) {
                sendTip(play, "两次密码不一致");
                // Only a mismatch re-sends the form; missing fields just show a tip.
                sendRegisterForm(play);
                return;
            }
            doRegister(play, fields[0]);
        } else if (kind == FORM_LOGIN) {
            if (fields.length < 1 || fields[0].isBlank()) {
                sendTip(play, "请填写密码");
                return;
            }
            doLogin(play, fields[0]);
        }
    }

    /** 聊天指令兜底 */
    public void handleCommand(BedrockPlaySession play, String raw) {
        // A blank line splits to one empty token, which matches no command, so nothing happens.
        String[] args = raw.trim().split("\\s+");
        if (args.length == 0) return;
        String cmd = args[0].toLowerCase();
        // English aliases match in any case after lowercasing; the Chinese alias is matched as is.
        if (cmd.equals("register") || cmd.equals("reg") || cmd.equals("注册")) {
            if (args.length < 3) {
                sendTip(play, "用法: /register <密码> <确认密码>");
                sendRegisterForm(play);
                return;
            }
            if (!args[1].equals(args[2])) {
                sendTip(play, "两次密码不一致");
                return;
            }
            doRegister(play, args[1]);
        } else if (cmd.equals("login") || cmd.equals("l") || cmd.equals("登录")) {
            if (args.length < 2) {
                sendTip(play, "用法: /login <密码>");
                sendLoginForm(play);
                return;
            }
            doLogin(play, args[1]);
        }
    }

    private void doRegister(BedrockPlaySession play, String password) {
        AuthService auth = bridge.registry().auth();
        Player player = play.bukkitPlayer;
        // Only this local path marks the session as authed in the registry here; the cloud path
        // reports success through its callback alone.
        if (player != null && auth != null) {
            auth.registerAsync(player, play.bukkitName, password,
                    () -> { bridge.registry().markAuthed(play.uuid); sendTip(play, "注册成功，已登录"); },
                    err -> sendTip(play, "注册失败: " + err));
        } else {
            bridge.cloudRegister(play, password,
                    () -> sendTip(play, "注册成功，已登录"),
                    err -> sendTip(play, "注册失败: " + err));
        }
    }

    private void doLogin(BedrockPlaySession play, String password) {
        AuthService auth = bridge.registry().auth();
        Player player = play.bukkitPlayer;
        if (player != null && auth != null) {
            auth.loginAsync(player, password,
                    () -> { bridge.registry().markAuthed(play.uuid); sendTip(play, "登录成功"); },
                    err -> sendTip(play, "登录失败: " + err));
        } else {
            bridge.cloudLogin(play, password,
                    () -> sendTip(play, "登录成功"),
                    err -> sendTip(play, "登录失败: " + err));
        }
    }

    /**
     * The message goes out as an untranslated SYSTEM text packet with empty sender and xuid. When
     * sending throws, it is written to the server log under the player's name.
     */
    public void sendTip(BedrockPlaySession play, String msg) {
        try {
            TextPacket textPacket = new TextPacket();
            textPacket.setType(TextPacket.Type.SYSTEM);
            textPacket.setNeedsTranslation(false);
            textPacket.setSourceName("");
            textPacket.setMessage("§e[SelmeTix] §f" + msg);
            textPacket.setXuid("");
            play.net.sendPacket(textPacket);
        } catch (Throwable ex) {
            plugin.getLogger().info("[Bedrock→" + play.bukkitName + "] " + msg);
        }
    }

    /**
     * Reads a flat JSON array of strings and nulls. The outer brackets are dropped, null (the
     * answer of a label) is skipped, a backslash keeps the next character as is, and unquoted
     * values run to the next comma. For example, [null,"a\"b"] gives [a"b].
     */
    private static String[] parseFormArray(String raw) {
        String t = raw.trim();
        if (t.startsWith("[")) t = t.substring(1);
        if (t.endsWith("]")) t = t.substring(0, t.length() - 1);
        // An empty array such as [] gives zero fields.
        if (t.isBlank()) return new String[0];
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < t.length()) {
            while (i < t.length() && (t.charAt(i) == ',' || Character.isWhitespace(t.charAt(i)))) i++;
            if (i >= t.length()) break;
            if (t.startsWith("null", i)) { i += 4; continue; }
            if (t.charAt(i) == '"') {
                int end = i + 1;
                StringBuilder sb = new StringBuilder();
                while (end < t.length()) {
                    char c = t.charAt(end);
                    // An escaped character is copied without interpretation, so \n gives the
                    // letter n. A backslash at the very end is kept as a literal.
                    if (c == '\\' && end + 1 < t.length()) { sb.append(t.charAt(end + 1)); end += 2; continue; }
                    if (c == '"') break;
                    sb.append(c);
                    end++;
                }
                out.add(sb.toString());
                // Setting i to end + 1 steps past the closing quote, or past the end if the quote
                // is missing.
                i = end + 1;
            } else {
                int end = i;
                while (end < t.length() && t.charAt(end) != ',') end++;
                // Unquoted values such as numbers or booleans are trimmed and kept as text.
                out.add(t.substring(i, end).trim());
                i = end;
            }
        }
        return out.toArray(new String[0]);
    }
}
