// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the Bukkit API type of the same name: the server console; messages print to stdout as "[CONSOLE] text" with colour codes stripped. */
public class ConsoleCommandSender implements CommandSender {
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Override public void sendMessage(String message) {
        if (message == null) return;
        received.add(message);
        System.out.println("[CONSOLE] " + message.replaceAll("[§&][0-9a-fk-orxA-FK-ORX]", ""));
    }

    @Override public boolean hasPermission(String name) { return true; }

    @Override public String getName() { return "CONSOLE"; }

    /** Stand-in runtime: every message sent to the console, colour codes kept. */
    public List<String> received() { return Collections.unmodifiableList(received); }
}
