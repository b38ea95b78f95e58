/*
 * Keeps a sidebar scoreboard for each online player and rewrites its lines once a second from the
 * config. The constructor calls restart, which cancels any running timer, puts tracked players
 * back on the main scoreboard and schedules tick. Each tick either strips every board, when the
 * module is inactive, or creates missing boards and rewrites every line. The boards map, keyed by
 * player UUID, is the only state shared between these methods.
 */
package com.selmetix.utility;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/**
 * 侧边栏计分板。Not a listener: the timer gives every online player without a board one, so
 * joining players are picked up on the next run.
 */
public final class ScoreboardService {
    private final SelmeTix plugin;
    /**
     * Holds only the boards this service created, so remove leaves a player's other scoreboard
     * alone when no entry exists.
     */
    private final Map<UUID, Scoreboard> boards = new ConcurrentHashMap<>();
    private BukkitTask task;

    public ScoreboardService(SelmeTix plugin) {
        this.plugin = plugin;
        restart();
    }

    public boolean enabled() {
        return plugin.moduleActive("scoreboard");
    }

    /** Drops every board and starts the 20-tick refresh again; boards come back on its next run. */
    public void restart() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Players are reset while their ids are still in the map, because remove acts only on
        // entries it finds; ids of offline players are dropped by the clear below.
        for (UUID id : boards.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) remove(p);
        }
        boards.clear();
        // The first run comes 20 ticks after scheduling, and later runs every 20 ticks after that.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    public void remove(Player player) {
        if (boards.remove(player.getUniqueId()) != null) {
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
    }

    @SuppressWarnings("deprecation")
    private void tick() {
        if (!enabled()) {
            for (Player p : Bukkit.getOnlinePlayers()) remove(p);
            return;
        }
        String title = MessageUtil.color(plugin.getConfig().getString("modules.scoreboard.title", "&6&lSelmeTix"));
        List<String> lines = plugin.getConfig().getStringList("modules.scoreboard.lines");
        // A missing or empty list falls back to three default lines.
        if (lines.isEmpty()) lines = List.of("&7玩家 &f{player}", "&7金币 &e{money}", "&7在线 &f{online}");
        int online = Bukkit.getOnlinePlayers().size();
        for (Player p : Bukkit.getOnlinePlayers()) {
            Scoreboard board = boards.computeIfAbsent(p.getUniqueId(), u -> {
                Scoreboard b = Bukkit.getScoreboardManager().getNewScoreboard();
                // The title is set on the objective when the board is made and set again on every
                // run, so a changed title shows without building a new board.
                b.registerNewObjective("selmetix", "dummy", title).setDisplaySlot(DisplaySlot.SIDEBAR);
                return b;
            });
            if (p.getScoreboard() != board) p.setScoreboard(board);
            Objective obj = board.getObjective("selmetix");
            obj.setDisplayName(title);
            // Every entry is cleared first, so lines dropped from the config, or changed by
            // placeholders, do not linger.
            for (String e : board.getEntries()) board.resetScores(e);
            // Entries must be unique, so a repeated line gets trailing reset codes; the top line
            // has the highest score.
            Set<String> used = new HashSet<>();
            for (int i = 0; i < lines.size(); i++) {
                String text = MessageUtil.color(plugin.getTabListService().apply(lines.get(i), p, online));
                while (!used.add(text)) text += "§r";
                // For three lines the scores are 3, 2 and 1, so index 0 is shown at the top.
                obj.getScore(text).setScore(lines.size() - i);
            }
        }
    }
}
