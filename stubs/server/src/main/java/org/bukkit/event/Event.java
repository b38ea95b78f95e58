// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event;

/** Stand-in for the Bukkit API type of the same name: base of every event handed to HandlerList.call. */
public abstract class Event {
    public Event() { this(false); }

    /**
     * isAsync is ignored here, whereas Bukkit keeps it for isAsynchronous.
     */
    public Event(boolean isAsync) { }

    public String getEventName() { return getClass().getSimpleName(); }
}
