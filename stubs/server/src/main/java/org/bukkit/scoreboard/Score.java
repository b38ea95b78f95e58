package org.bukkit.scoreboard;

/** Stand-in for the Bukkit API type of the same name. */
public class Score {
    private final Objective objective;
    private final String entry;
    private int score;

    Score(Objective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    public String getEntry() { return entry; }
    public int getScore() { return score; }
    public void setScore(int s) { score = s; }
}
