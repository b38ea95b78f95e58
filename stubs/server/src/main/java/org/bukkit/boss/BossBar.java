// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.boss;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

/** Stand-in for the Bukkit API type of the same name: a boss bar's title, progress and the players who see it. */
public class BossBar {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private String title;
    private final BarColor color;
    private final BarStyle style;
    private double progress = 1.0;

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    public void setTitle(String title) { this.title = title; }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    /**
     * Only records the player in the list; Bukkit also sends the bar to that player's screen.
     */
    public void addPlayer(Player player) { if (!players.contains(player)) players.add(player); }

    public void removePlayer(Player player) { players.remove(player); }

    public void removeAll() { players.clear(); }
}
