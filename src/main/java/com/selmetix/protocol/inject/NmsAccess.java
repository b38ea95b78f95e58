/*
 * Reaches the server's internal player object, its connection, the network manager and the Netty
 * channel from a Bukkit Player, using reflection. Each getter builds on the previous one:
 * getChannel needs getNetworkManager, which needs getPlayerConnection, which needs getHandle. Each
 * step tries a list of candidate field names, then zero-argument methods, and throws
 * IllegalStateException when both fail. getChannel adds a final scan for any Channel-typed field.
 * getHandle is resolved once, and per-class field arrays are cached in a concurrent map.
 * sendPacket searches the connection, then the network manager, for a one-argument method that
 * accepts the packet.
 */
package com.selmetix.protocol.inject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * 多版本 NMS 字段查找。
 * 按多个候选名（混淆名与 Mojang 名）依次尝试。
 */
public final class NmsAccess {

    /**
     * Holds each class's fields, including superclass fields and already made accessible. Built
     * once per class, then shared across threads.
     */
    private static final Map<Class<?>, Field[]> FIELD_CACHE = new ConcurrentHashMap<>();

    /**
     * Assigned only inside the synchronized ensure, which every caller passes through first, so
     * readers see the resolved method.
     */
    private static Method getHandle;
    private static volatile boolean resolved;

    private NmsAccess() {
    }

    public static Object getHandle(Player player) throws ReflectiveOperationException {
        ensure();
        return getHandle.invoke(player);
    }

    public static Object getPlayerConnection(Player player) throws ReflectiveOperationException {
        Object handle = getHandle(player);
        Object conn = firstFieldValue(handle, "playerConnection", "connection", "b", "c", "a");
        if (conn == null) {
            Method m = findMethod(handle.getClass(), "connection", "getPlayerConnection", "b");
            // findMethod returns the first method matching a name whatever its parameters. If that
            // method takes arguments, this fallback yields nothing and the exception below is
            // thrown.
            if (m != null && m.getParameterCount() == 0) {
                conn = m.invoke(handle);
            }
        }
        if (conn == null) throw new IllegalStateException("playerConnection missing");
        return conn;
    }

    public static Object getNetworkManager(Player player) throws ReflectiveOperationException {
        Object conn = getPlayerConnection(player);
        Object nm = firstFieldValue(conn, "networkManager", "connection", "a", "b", "c", "e");
        if (nm == null) {
            Method m = findMethod(conn.getClass(), "getConnection", "connection", "a");
            if (m != null && m.getParameterCount() == 0) {
                nm = m.invoke(conn);
            }
        }
        if (nm == null) throw new IllegalStateException("networkManager missing");
        return nm;
    }

    public static Object getChannel(Player player) throws ReflectiveOperationException {
        Object nm = getNetworkManager(player);
        Object ch = firstFieldValue(nm, "channel", "k", "m", "i", "j", "n");
        if (ch == null) {
            Method m = findMethod(nm.getClass(), "channel", "getChannel");
            if (m != null && m.getParameterCount() == 0) {
                ch = m.invoke(nm);
            }
        }
        if (ch == null) {
            // Last resort: the first non-null field, including superclass fields, whose type fits
            // the Channel match in findTypedField.
            ch = findTypedField(nm, "io.netty.channel.Channel");
        }
        if (ch == null) throw new IllegalStateException("channel missing");
        return ch;
    }

    /**
     * 把 NMS Packet 对象经玩家连接发出。
     */
    public static void sendPacket(Player player, Object packet) throws ReflectiveOperationException {
        Object conn = getPlayerConnection(player);
        ReflectiveOperationException last = null;
        // Names are tried in this order. For each, only public methods with one parameter whose
        // type accepts the packet are invoked, and the first call that completes returns. A failed
        // invoke is remembered in last and the search continues.
        for (String name : new String[]{"sendPacket", "send", "a", "b"}) {
            for (Method m : conn.getClass().getMethods()) {
                if (!m.getName().equals(name)) continue;
                if (m.getParameterCount() != 1) continue;
                Class<?> paramType = m.getParameterTypes()[0];
                if (!paramType.isInstance(packet)) continue;
                try {
                    m.setAccessible(true);
                    m.invoke(conn, packet);
                    return;
                } catch (ReflectiveOperationException ex) {
                    last = ex;
                } catch (Exception ex) {
                    // Wraps non-reflective exceptions so that only ReflectiveOperationException
                    // can leave through last.
                    last = new ReflectiveOperationException(ex);
                }
            }
        }
        // Here any public one-argument method with a candidate name is tried, without a type
        // check. An argument mismatch throws inside invoke, is swallowed, and the loop moves on.
        Object nm = getNetworkManager(player);
        for (Method m : nm.getClass().getMethods()) {
            if (m.getParameterCount() != 1) continue;
            String n = m.getName();
            if (n.equals("send") || n.equals("sendPacket") || n.equals("a") || n.equals("b")) {
                try {
                    m.setAccessible(true);
                    m.invoke(nm, packet);
                    return;
                } catch (Exception ignored) {
                }
            }
        }
        // Reports the last failure from the connection pass; failures in the network-manager pass
        // are not kept.
        if (last != null) throw last;
        throw new IllegalStateException("sendPacket method not found");
    }

    /**
     * synchronized, so only one thread resolves getHandle; later calls return at once once
     * resolved is set.
     */
    private static synchronized void ensure() throws ReflectiveOperationException {
        if (resolved) return;
        Class<?> craftPlayer = findCraftPlayer();
        getHandle = craftPlayer.getMethod("getHandle");
        getHandle.setAccessible(true);
        resolved = true;
    }

    private static Class<?> findCraftPlayer() throws ClassNotFoundException {
        // Uses the package of the running server class, say P, and tries P.entity.CraftPlayer,
        // then the unversioned org.bukkit.craftbukkit name.
        String craftPackage = Bukkit.getServer().getClass().getPackage().getName();
        try {
            return Class.forName(craftPackage + ".entity.CraftPlayer");
        } catch (ClassNotFoundException e) {
            return Class.forName("org.bukkit.craftbukkit.entity.CraftPlayer");
        }
    }

    private static Object firstFieldValue(Object target, String... names) {
        if (target == null) return null;
        Class<?> c = target.getClass();
        // The first name that matches a field decides the result. If that field holds null, later
        // names are not tried and null is returned. An IllegalAccessException moves on to the next
        // name.
        for (String name : names) {
            Field f = findField(c, name);
            if (f != null) {
                try {
                    return f.get(target);
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return null;
    }

    private static Object findTypedField(Object target, String typeName) {
        for (Field f : fieldsOf(target.getClass())) {
            // Accepts the exact type name or any type name containing "Channel". The first
            // non-null value found in the order of fieldsOf wins.
            if (f.getType().getName().equals(typeName) || typeName.equals(f.getType().getName()) || f.getType().getName().contains("Channel")) {
                try {
                    Object v = f.get(target);
                    if (v != null) return v;
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return null;
    }

    private static Field findField(Class<?> type, String name) {
        for (Field f : fieldsOf(type)) {
            if (f.getName().equals(name)) return f;
        }
        return null;
    }

    private static Field[] fieldsOf(Class<?> clazz) {
        return FIELD_CACHE.computeIfAbsent(clazz, c -> {
            List<Field> list = new ArrayList<>();
            // Walks from the class up to, but not including, Object. Subclass fields come first,
            // so findField prefers a subclass field over a same-named superclass field.
            for (Class<?> cur = c; cur != null && cur != Object.class; cur = cur.getSuperclass()) {
                for (Field f : cur.getDeclaredFields()) {
                    try {
                        // A field whose setAccessible throws, e.g. under module access rules, is
                        // left out of the array.
                        f.setAccessible(true);
                        list.add(f);
                    } catch (Exception ignored) {
                    }
                }
            }
            return list.toArray(new Field[0]);
        });
    }

    private static Method findMethod(Class<?> type, String... names) {
        for (String name : names) {
            // For each name in turn, public methods (including inherited) are checked before
            // methods declared on this class (including non-public), and the first match wins.
            for (Method m : type.getMethods()) {
                if (m.getName().equals(name)) return m;
            }
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    try {
                        m.setAccessible(true);
                    } catch (Exception ignored) {
                    }
                    return m;
                }
            }
        }
        return null;
    }
}
