/* Stand-in for Firebase Realtime Database (not served in this registry): maps Java objects to the
 * plain values the tree stores (Map, List, String, Boolean, Long, Double) and back, as the real
 * SDK's mapper does: public fields and bean getters/setters, @Exclude, @PropertyName,
 * @IgnoreExtraProperties; whole doubles are stored as longs. */
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class CustomClassMapper {

    private static final Map<Class<?>, Bean> BEANS = new ConcurrentHashMap<>();

    private CustomClassMapper() {
    }

    /** Java object -> null, String, Boolean, Long, Double, Map or List. */
    static Object serialize(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) {
            return o;
        }
        if (o instanceof Number) {
            return normalize((Number) o);
        }
        if (o instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                // A non-String key fails here with ClassCastException, whereas the real mapper
                // throws DatabaseException for maps with non-string keys.
                result.put((String) entry.getKey(), serialize(entry.getValue()));
            }
            return result;
        }
        // Any Collection, such as a Set, is serialized as a list here, whereas the real mapper
        // accepts only Lists and throws DatabaseException for other collections.
        if (o instanceof Collection) {
            List<Object> result = new ArrayList<>();
            for (Object item : (Collection<?>) o) {
                result.add(serialize(item));
            }
            return result;
        }
        if (o.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        if (o instanceof Enum) {
            return ((Enum<?>) o).name();
        }
        // A Character reaches this bean path and is stored as an empty map, as it has no instance
        // getters or public instance fields; the real mapper throws DatabaseException for
        // Characters.
        return bean(o.getClass()).serialize(o);
    }

    /** Whole doubles become longs, as in the real database. */
    static Object normalize(Number n) {
        if (n instanceof Double || n instanceof Float) {
            double d = n.doubleValue();
            if (d == Math.floor(d) && d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) {
                return (long) d;
            }
            return d;
        }
        // Short and Byte values are stored as longs here; the real mapper rejects both with a
        // DatabaseException.
        return n.longValue();
    }

    @SuppressWarnings("unchecked")
    static <T> T convertToCustomClass(Object o, Class<T> type) {
        return (T) deserialize(o, type);
    }

    private static Object deserialize(Object o, Type type) {
        if (o == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Class<?> raw = (Class<?>) parameterized.getRawType();
            if (List.class.isAssignableFrom(raw)) {
                if (!(o instanceof List)) {
                    throw new DatabaseException("Expected a List while deserializing, but got a " + o.getClass());
                }
                List<Object> result = new ArrayList<>();
                for (Object item : (List<?>) o) {
                    result.add(deserialize(item, parameterized.getActualTypeArguments()[0]));
                }
                return result;
            }
            if (Map.class.isAssignableFrom(raw)) {
                if (!(o instanceof Map)) {
                    throw new DatabaseException("Expected a Map while deserializing, but got a " + o.getClass());
                }
                Map<String, Object> result = new HashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                    result.put((String) entry.getKey(),
                            deserialize(entry.getValue(), parameterized.getActualTypeArguments()[1]));
                }
                return result;
            }
            type = raw;
        }
        if (!(type instanceof Class)) {
            return o;
        }
        Class<?> c = (Class<?>) type;
        if (c == int.class || c == Integer.class) {
            double d = number(o, "int").doubleValue();
            if (d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + o);
            }
            return ((Number) o).intValue();
        }
        if (c == long.class || c == Long.class) {
            double d = number(o, "long").doubleValue();
            if (d < Long.MIN_VALUE || d > Long.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 64-bit long range: " + o);
            }
            return ((Number) o).longValue();
        }
        if (c == double.class || c == Double.class) {
            return number(o, "double").doubleValue();
        }
        if (c == float.class || c == Float.class) {
            return number(o, "float").floatValue();
        }
        if (c == boolean.class) {
            c = Boolean.class;
        }
        if (c.isInstance(o)) {
            return o;
        }
        if (c.isEnum() && o instanceof String) {
            return enumValue(c, (String) o);
        }
        if (c == String.class || c == Boolean.class || c.isPrimitive() || c.isArray()
                || Collection.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c)
                || !(o instanceof Map)) {
            throw new DatabaseException("Failed to convert value of type " + o.getClass().getName()
                    + " to " + c.getSimpleName());
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> values = (Map<String, Object>) o;
        return bean(c).deserialize(values);
    }

    private static Number number(Object o, String target) {
        if (!(o instanceof Number)) {
            throw new DatabaseException("Failed to convert a value of type " + o.getClass().getName()
                    + " to " + target);
        }
        return (Number) o;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> c, String name) {
        return Enum.valueOf((Class<? extends Enum>) c, name);
    }

    private static Bean bean(Class<?> c) {
        Bean bean = BEANS.get(c);
        if (bean == null) {
            bean = new Bean(c);
            BEANS.put(c, bean);
        }
        return bean;
    }

    /** The properties of one class: getters and public fields to write, setters and fields to read. */
    private static final class Bean {
        private final Class<?> c;
        private final Constructor<?> constructor;
        private final Map<String, Method> getters = new LinkedHashMap<>();
        private final Map<String, Method> setters = new HashMap<>();
        private final Map<String, Field> fields = new LinkedHashMap<>();

        Bean(Class<?> c) {
            this.c = c;
            Constructor<?> found = null;
            try {
                found = c.getDeclaredConstructor();
                found.setAccessible(true);
            } catch (NoSuchMethodException e) {
                // reported when an instance is needed
            }
            constructor = found;
            for (Method method : c.getMethods()) {
                if (method.getDeclaringClass() == Object.class || Modifier.isStatic(method.getModifiers())
                        || method.isBridge() || method.isAnnotationPresent(Exclude.class)) {
                    continue;
                }
                String name = method.getName();
                if (method.getParameterTypes().length == 0 && method.getReturnType() != void.class
                        && (name.startsWith("get") && name.length() > 3 || name.startsWith("is") && name.length() > 2)) {
                    // A later getter with the same property name, such as isFoo after getFoo,
                    // silently replaces the earlier one here; the real mapper throws
                    // DatabaseException on conflicting getters.
                    getters.put(propertyName(method, name.startsWith("get") ? 3 : 2), method);
                } else if (method.getParameterTypes().length == 1 && method.getReturnType() == void.class
                        && name.startsWith("set") && name.length() > 3) {
                    setters.put(propertyName(method, 3), method);
                }
            }
            for (Field field : c.getFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                        || field.isAnnotationPresent(Exclude.class)) {
                    continue;
                }
                PropertyName annotation = field.getAnnotation(PropertyName.class);
                fields.put(annotation != null ? annotation.value() : field.getName(), field);
            }
        }

        /** getFoo -> foo, getURL -> url, unless @PropertyName names it. */
        private static String propertyName(Method method, int prefix) {
            PropertyName annotation = method.getAnnotation(PropertyName.class);
            if (annotation != null) {
                return annotation.value();
            }
            char[] chars = method.getName().substring(prefix).toCharArray();
            for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
                chars[i] = Character.toLowerCase(chars[i]);
            }
            return new String(chars);
        }

        Map<String, Object> serialize(Object o) {
            Map<String, Object> result = new LinkedHashMap<>();
            try {
                for (Map.Entry<String, Method> getter : getters.entrySet()) {
                    result.put(getter.getKey(), CustomClassMapper.serialize(getter.getValue().invoke(o)));
                }
                for (Map.Entry<String, Field> field : fields.entrySet()) {
                    if (!result.containsKey(field.getKey())) {
                        result.put(field.getKey(), CustomClassMapper.serialize(field.getValue().get(o)));
                    }
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new DatabaseException("Could not serialize " + c.getName() + ": " + e, e);
            }
            return result;
        }

        Object deserialize(Map<String, Object> values) {
            if (constructor == null) {
                throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
            }
            try {
                Object instance = constructor.newInstance();
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    String name = entry.getKey();
                    Method setter = setters.get(name);
                    Field field = fields.get(name);
                    if (setter != null) {
                        setter.invoke(instance, CustomClassMapper.deserialize(entry.getValue(),
                                setter.getGenericParameterTypes()[0]));
                    } else if (field != null) {
                        field.set(instance, CustomClassMapper.deserialize(entry.getValue(), field.getGenericType()));
                    } else if (!c.isAnnotationPresent(IgnoreExtraProperties.class)) {
                        Log.w("ClassMapper", "No setter/field for " + name + " found on class " + c.getName());
                    }
                }
                return instance;
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new DatabaseException("Could not deserialize " + c.getName() + ": " + e, e);
            }
        }
    }
}
