// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.scoreboard;

/** Stand-in for the Bukkit API type of the same name. */
public class Score {
    int score;

    public void setScore(int s) { score = s; }
}
