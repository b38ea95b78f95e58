// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the Bukkit API type of the same name. */
public class Objective {
    String displayName;
    DisplaySlot slot;
    final Map<String, Score> scores = new LinkedHashMap<>();

    Objective(String displayName) { this.displayName = displayName; }

    public void setDisplayName(String n) { displayName = n; }
    /**
     * Other objectives keep SIDEBAR here and sidebar() shows the first registered, whereas in
     * Bukkit a slot holds one objective and the last set replaces the rest.
     */
    public void setDisplaySlot(DisplaySlot s) { slot = s; }
    public Score getScore(String entry) { return scores.computeIfAbsent(entry, e -> new Score()); }
}
