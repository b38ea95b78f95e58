/*
 * Wraps a packet object with its PacketType and gives index-based reflective read and write access
 * to the object's instance fields. fieldsOf builds the field list once per concrete class and
 * caches it in a shared map. getModifier, setModifier and modifierSize all index into that same
 * array for the current handle. Replacing the handle with setHandle switches indexing to the new
 * object's class.
 */
package com.selmetix.protocol;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 包容器：持有包类型与底层 handle，字段访问通过 {@code setModifier}/{@code getModifier}。
 *
 * <p>身份识别以 {@link #getType()} 为准，内部反射仅用于按下标读写字段。
 */
public final class PacketContainer {

    /**
     * Shared by all containers and threads and keyed by the handle's concrete class, so each class
     * has its own index layout.
     */
    private static final Map<Class<?>, Field[]> FIELD_CACHE = new ConcurrentHashMap<>();

    private final PacketType type;
    private Object handle;

    public PacketContainer(PacketType type, Object handle) {
        this.type = type;
        this.handle = handle;
    }

    public PacketType getType() { return type; }
    public Object getHandle() { return handle; }
    public void setHandle(Object handle) { this.handle = handle; }

    /** 按字段顺序（含父类，不含 static 字段）。 */
    public Object getModifier(int index) {
        // A null handle fails here with a NullPointerException; valid indices run from 0 to
        // modifierSize() - 1.
        Field[] fields = fieldsOf(handle.getClass());
        if (index < 0 || index >= fields.length)
            throw new IndexOutOfBoundsException("modifier " + index + " / " + fields.length);
        try { return fields[index].get(handle); }
        catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    public void setModifier(int index, Object value) {
        Field[] fields = fieldsOf(handle.getClass());
        if (index < 0 || index >= fields.length)
            throw new IndexOutOfBoundsException("modifier " + index + " / " + fields.length);
        // A value of the wrong type makes Field.set throw IllegalArgumentException, which passes
        // through unwrapped.
        try { fields[index].set(handle, value); }
        catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    public int modifierSize() {
        return fieldsOf(handle.getClass()).length;
    }

    @SuppressWarnings("unchecked")
    public <T> T getSpecific(Class<T> type) {
        if (handle == null) return null;
        // Returns the handle itself when it is an instance of the requested type, otherwise null.
        return type.isInstance(handle) ? (T) handle : null;
    }

    private static Field[] fieldsOf(Class<?> clazz) {
        return FIELD_CACHE.computeIfAbsent(clazz, c -> {
            List<Field> list = new ArrayList<>();
            // Fields of the concrete class come first, then each superclass in turn. Within one
            // class the order is whatever getDeclaredFields reports.
            for (Class<?> cur = c; cur != null && cur != Object.class; cur = cur.getSuperclass()) {
                for (Field f : cur.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    try {
                        // A field that cannot be made accessible is left out, which moves every
                        // later index down by one.
                        f.setAccessible(true);
                        list.add(f);
                    } catch (Exception ignored) { /* 无法访问的字段跳过 */ }
                }
            }
            return list.toArray(new Field[0]);
        });
    }
}
