// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.*;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the Bukkit API type of the same name. Here it is the one registry of every
 * {@code @EventHandler} method: PluginManager.registerEvents/callEvent delegate to
 * {@link #register} and {@link #call}.
 */
public class HandlerList {
    /** One registered handler method. */
    public record Registration(Listener listener, Plugin plugin, Method method, Class<?> eventType,
                               EventPriority priority, boolean ignoreCancelled) {}

    /** Every registration, kept sorted by priority (stable: registration order within a priority). An unmodifiable
     *  snapshot, replaced as a whole on each change, so call() on any thread sees either the old or the new registry. */
    private static volatile List<Registration> registered = List.of();

    private static final Logger LOG = Logger.getLogger("Server");

    /** Bukkit events that declare no handler list of their own: their handlers are those of the parent event. */
    private static final Set<Class<?>> SHARES_PARENT_LIST = Set.of(
            org.bukkit.event.entity.EntityDamageByEntityEvent.class, org.bukkit.event.entity.PlayerDeathEvent.class);

    /** As in Bukkit, a PlayerMoveEvent handler does not see a PlayerTeleportEvent (own list), but an
     *  EntityDamageEvent handler sees an EntityDamageByEntityEvent (shared list). */
    private static Class<?> listOwner(Class<?> c) {
        while (SHARES_PARENT_LIST.contains(c)) c = c.getSuperclass();
        return c;
    }

    /** Finds the listener's @EventHandler methods (public ones incl. inherited, and its own declared ones). */
    public static synchronized void register(Listener listener, Plugin plugin) {
        // This registers for any plugin, enabled or not, whereas Bukkit's registerEvents throws
        // IllegalPluginAccessException when the plugin is not enabled.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        List<Registration> all = new ArrayList<>(registered);
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                LOG.severe(plugin + " attempted to register an invalid EventHandler method signature \"" + m + "\"");
                continue;
            }
            m.setAccessible(true);
            all.add(new Registration(listener, plugin, m, m.getParameterTypes()[0], h.priority(), h.ignoreCancelled()));
        }
        all.sort(Comparator.comparingInt(r -> r.priority().getSlot()));
        registered = List.copyOf(all);
    }

    /** Runs every matching handler in priority order; a handler's exception is logged and the rest still run. */
    public static void call(Event event) {
        for (Registration r : registered) {
            // A handler whose parameter is an abstract base such as EntityEvent is accepted by
            // register here but never runs for a concrete event like EntityDamageEvent, since the
            // two owner classes differ. Bukkit instead refuses such a registration with
            // IllegalPluginAccessException because that class has no handler list.
            if (listOwner(r.eventType()) != listOwner(event.getClass())) continue;
            // As Bukkit's executor: a PlayerDeathEvent handler on the shared list skips a plain EntityDeathEvent.
            if (!r.eventType().isInstance(event)) continue;
            if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.method().invoke(r.listener(), event);
            } catch (InvocationTargetException e) {
                LOG.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.plugin(), e.getCause());
            } catch (IllegalAccessException e) {
                LOG.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.plugin(), e);
            }
        }
    }

    public static synchronized void unregisterAll(Listener listener) {
        registered = registered.stream().filter(r -> r.listener() != listener).toList();
    }

    public static synchronized void unregisterAll(Plugin plugin) {
        registered = registered.stream().filter(r -> r.plugin() != plugin).toList();
    }

    public static synchronized void unregisterAll() {
        registered = List.of();
    }
}
