/*
 * Moderates player chat through a listener that acts only while the chatfilter module is active
 * and only on players without admin status or the bypass permission. For those players, muted
 * players are silenced, a per-player cooldown and a repeat check are enforced, and banned words
 * are either masked or cause the message to be blocked. Mutes map player UUIDs to an expiry time
 * in epoch milliseconds, where 0 means permanent. Mutes are loaded from the cloud data store's
 * "mutes" YAML and written back after each change. Muted players are also barred from common
 * private-message commands. lastChat and lastMsg hold per-player throttle state, which cleanup
 * discards.
 */
package com.selmetix.moderation;

import com.selmetix.SelmeTix;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public final class ChatFilter implements Listener {

    private final SelmeTix plugin;
    /**
     * A value of 0 is a permanent mute; any other value is the epoch millisecond at which the mute
     * ends.
     */
    private final Map<UUID, Long> mutes = new ConcurrentHashMap<>();
    /**
     * Time of the last accepted message, shared by the cooldown and repeat checks.
     */
    private final Map<UUID, Long> lastChat = new ConcurrentHashMap<>();
    private final Map<UUID, String> lastMsg = new ConcurrentHashMap<>();

    public ChatFilter(SelmeTix plugin) {
        this.plugin = plugin;
        loadMutes();
    }

    public boolean enabled() {
        return plugin.moduleActive("chatfilter");
    }

    public void loadMutes() {
        mutes.clear();
        // Without a data store the mute list starts empty.
        YamlConfiguration yaml = plugin.getCloudDataStore() != null ? plugin.getCloudDataStore().getYaml("mutes") : new YamlConfiguration();
        for (String key : yaml.getKeys(false)) {
            try {
                // Keys that are not valid UUIDs are skipped silently.
                mutes.put(UUID.fromString(key), yaml.getLong(key));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Rebuilds the whole document from the map; without a data store, changes live only in memory.
     */
    public void saveMutes() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (var e : mutes.entrySet()) {
            yaml.set(e.getKey().toString(), e.getValue());
        }
        if (plugin.getCloudDataStore() != null) {
            plugin.getCloudDataStore().putYaml("mutes", yaml);
        }
    }

    public boolean isMuted(UUID id) {
        Long until = mutes.get(id);
        if (until == null) {
            return false;
        }
        // Expiry is checked lazily, so an expired mute stays in the map until queried, then is
        // removed and persisted here.
        if (until > 0 && System.currentTimeMillis() >= until) {
            mutes.remove(id);
            saveMutes();
            return false;
        }
        return true;
    }

    public void mute(UUID id, long seconds) {
        // For example, 60 seconds at now=1,000,000 gives 1,060,000; zero or negative seconds gives
        // a permanent mute.
        long until = seconds <= 0 ? 0L : System.currentTimeMillis() + seconds * 1000L;
        mutes.put(id, until);
        saveMutes();
    }

    public boolean unmute(UUID id) {
        boolean removed = mutes.remove(id) != null;
        if (removed) {
            saveMutes();
        }
        return removed;
    }

    private java.util.List<String> bannedWords() {
        // A YAML list takes precedence; an empty list falls back to reading the key as one
        // delimited string.
        List<String> list = plugin.getConfig().getStringList("modules.chatfilter.banned-words");
        if (!list.isEmpty()) {
            return list;
        }
        String raw = plugin.getConfig().getString("modules.chatfilter.banned-words", "");
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        // Splits on ASCII or full-width commas and newlines, so "a, b\nc" yields a, b and c.
        for (String part : raw.split("[,，\\n]")) {
            String t = part.trim();
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        return out;
    }

    private String filterMessage(String msg) {
        String replace = plugin.getConfig().getString("modules.chatfilter.replace-with", "***");
        String out = msg;
        for (String word : bannedWords()) {
            if (word.isBlank()) {
                continue;
            }
            try {
                // Quoting makes each word a literal, and both flags make the match
                // case-insensitive for non-ASCII letters too; each word is applied to the output
                // of the previous ones.
                out = Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(out).replaceAll(replace);
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    private boolean containsBanned(String msg) {
        String lower = msg.toLowerCase(Locale.ROOT);
        for (String word : bannedWords()) {
            if (word.isBlank()) {
                continue;
            }
            // Plain substring test, so a banned word inside a longer word also counts as a match.
            if (lower.contains(word.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent e) {
        if (!enabled()) {
            return;
        }
        Player p = e.getPlayer();
        // Bypass is checked before the mute, so admins and bypass holders can chat even while
        // muted.
        if (AdminAccess.isServerAdmin(p) || p.hasPermission("selmetix.chat.bypass")) {
            return;
        }
        if (isMuted(p.getUniqueId())) {
            e.setCancelled(true);
            MessageUtil.send(p, "&c你已被禁言，无法发言。");
            return;
        }
        String msg = e.getMessage();
        // With the default 800 ms, a message at t=1000 is accepted, one at t=1500 is rejected (500
        // < 800), and one at t=1800 is accepted.
        int cooldown = plugin.getConfig().getInt("modules.chatfilter.cooldown-ms", 800);
        Long last = lastChat.get(p.getUniqueId());
        long now = System.currentTimeMillis();
        // Rejected messages do not update lastChat, so repeated attempts do not extend the wait.
        if (last != null && now - last < cooldown) {
            e.setCancelled(true);
            MessageUtil.send(p, "&c说话太快了，请稍候。");
            return;
        }
        if (plugin.getConfig().getBoolean("modules.chatfilter.block-repeat", true)) {
            String prev = lastMsg.get(p.getUniqueId());
            // A case-insensitive repeat of the previous accepted message is blocked only within
            // 5000 ms of it; past the cooldown, a repeat at 2000 ms is still blocked.
            if (prev != null && prev.equalsIgnoreCase(msg) && last != null && now - last < 5000) {
                e.setCancelled(true);
                MessageUtil.send(p, "&c请勿重复刷屏。");
                return;
            }
        }
        // Recorded after the throttle checks but before the word check, so a blocked or masked
        // message still counts for cooldown and repeats.
        lastChat.put(p.getUniqueId(), now);
        lastMsg.put(p.getUniqueId(), msg);

        if (containsBanned(msg)) {
            // block-on-match cancels the message outright; otherwise matches are replaced with
            // replace-with text.
            if (plugin.getConfig().getBoolean("modules.chatfilter.block-on-match", false)) {
                e.setCancelled(true);
                MessageUtil.send(p, plugin.getConfig().getString("modules.chatfilter.filter-notify", "&c消息包含违禁词。"));
            } else {
                e.setMessage(filterMessage(msg));
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        if (!enabled()) {
            return;
        }
        Player p = e.getPlayer();
        // The mute lookup runs first here and may remove an expired entry before the bypass check.
        if (!isMuted(p.getUniqueId())) {
            return;
        }
        if (AdminAccess.isServerAdmin(p) || p.hasPermission("selmetix.chat.bypass")) {
            return;
        }
        // Lowercased so "/MSG " is caught; only prefixes with a trailing space match, so a bare
        // "/msg" passes.
        String cmd = e.getMessage().toLowerCase(Locale.ROOT);
        if (cmd.startsWith("/msg ") || cmd.startsWith("/tell ") || cmd.startsWith("/m ")
                || cmd.startsWith("/r ") || cmd.startsWith("/reply ") || cmd.startsWith("/whisper ")) {
            e.setCancelled(true);
            MessageUtil.send(p, "&c禁言期间无法私聊。");
        }
    }

    /**
     * Only throttle state is dropped; mutes survive, because they are persisted separately.
     */
    public void cleanup(UUID id) {
        lastChat.remove(id);
        lastMsg.remove(id);
    }
}
