// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.scoreboard;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Stand-in for the Bukkit API type of the same name: objectives by name, each with scores per entry. */
public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();

    public Objective registerNewObjective(String name, String criteria, String displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        // The criteria argument is ignored here, unlike Bukkit, which keeps it for getCriteria and
        // lets criteria such as health update scores by themselves.
        Objective o = new Objective(displayName);
        objectives.put(name, o);
        return o;
    }

    public Objective getObjective(String name) { return objectives.get(name); }

    public Set<String> getEntries() {
        Set<String> out = new HashSet<>();
        for (Objective o : objectives.values()) out.addAll(o.scores.keySet());
        return out;
    }

    /** Stand-in runtime: the sidebar as a client shows it, the title then the entries from the highest score down; null when none. */
    public java.util.List<String> sidebar() {
        for (Objective o : objectives.values()) {
            if (o.slot != DisplaySlot.SIDEBAR) continue;
            java.util.List<String> out = new java.util.ArrayList<>(o.scores.keySet());
            out.sort((a, b) -> Integer.compare(o.scores.get(b).score, o.scores.get(a).score));
            out.add(0, o.displayName);
            return out;
        }
        return null;
    }

    public void resetScores(String entry) {
        for (Objective o : objectives.values()) o.scores.remove(entry);
    }
}
