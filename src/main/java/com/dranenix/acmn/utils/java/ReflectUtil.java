package com.dranenix.acmn.utils.java;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Reads and writes fields, private ones included, declared in the class of the target or in any
 * of its superclasses. A Class given as the target stands for its static fields.
 */
public class ReflectUtil {
    private ReflectUtil() {
    }

    public static Object getField(Object target, String name) {
        Field f = findField(target, name);
        try {
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets the field; a text value is converted to the field's number, boolean or enum type.
     */
    public static void changeField(Object target, String name, Object value) {
        Field f = findField(target, name);
        try {
            f.set(Modifier.isStatic(f.getModifiers()) ? null : target, convert(value, f.getType()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field findField(Object target, String name) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + target);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Class<?> type) {
        if (!(value instanceof String) || type == String.class || type == Object.class)
            return value;
        String s = (String) value;
        if (type == int.class || type == Integer.class)
            return Integer.valueOf(s);
        if (type == long.class || type == Long.class)
            return Long.valueOf(s);
        if (type == double.class || type == Double.class)
            return Double.valueOf(s);
        if (type == float.class || type == Float.class)
            return Float.valueOf(s);
        if (type == boolean.class || type == Boolean.class)
            return Boolean.valueOf(s);
        if (type.isEnum())
            return Enum.valueOf((Class<? extends Enum>) type, s);
        return value;
    }
}
