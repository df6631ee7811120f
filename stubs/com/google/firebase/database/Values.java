// Stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tree's plain values (null, String, Boolean, Long, Double, or a non-empty Map of these, never changed once
 * made), their conversion to and from model objects, paths, and Firebase's ordering.
 */
final class Values {
    private Values() {
    }

    /** Splits a slash path, ignoring empty parts (so a leading slash is allowed). */
    static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }

    static Object get(Object node, String[] path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** A copy of node with the value at path[from..] replaced; maps left empty disappear. */
    @SuppressWarnings("unchecked")
    static Object with(Object node, String[] path, int from, Object value) {
        if (from == path.length) {
            return value;
        }
        Map<String, Object> copy = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = with(copy.get(path[from]), path, from + 1, value);
        if (child == null) {
            copy.remove(path[from]);
        } else {
            copy.put(path[from], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** Converts what setValue is given: whole numbers to Long, others to Double, maps, lists and beans to maps. */
    static Object toPlain(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) {
            return o;
        }
        if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) {
            return ((Number) o).longValue();
        }
        if (o instanceof Float || o instanceof Double) {
            return ((Number) o).doubleValue();
        }
        Map<String, Object> map = new HashMap<>();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                putPlain(map, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (o instanceof List) {
            List<?> list = (List<?>) o;
            for (int i = 0; i < list.size(); i++) {
                putPlain(map, String.valueOf(i), list.get(i));
            }
        } else {
            // Getters and fields are matched by name alone here; annotations such as @Exclude and
            // @PropertyName, which the Firebase client honours when writing a model object, are
            // not looked at in this stub.
            for (Map.Entry<String, Method> e : getters(o.getClass()).entrySet()) {
                putPlain(map, e.getKey(), invoke(e.getValue(), o));
            }
            for (Map.Entry<String, Field> e : fields(o.getClass()).entrySet()) {
                if (!map.containsKey(e.getKey())) {
                    try {
                        putPlain(map, e.getKey(), e.getValue().get(o));
                    } catch (IllegalAccessException ex) {
                        throw new DatabaseException("Can't read field " + e.getKey(), ex);
                    }
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putPlain(Map<String, Object> map, String key, Object value) {
        Object plain = toPlain(value);
        if (plain != null) {
            map.put(key, plain);
        }
    }

    /** A plain value the caller may change: maps are copied. */
    static Object copyOut(Object plain) {
        if (!(plain instanceof Map)) {
            return plain;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) plain).entrySet()) {
            copy.put((String) e.getKey(), copyOut(e.getValue()));
        }
        return copy;
    }

    /** Converts a plain value to the given type (boxed for primitives), building model objects from maps. */
    static Object convert(Object plain, Type type) {
        Class<?> c = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        if (plain == null || c == Object.class) {
            // With an Object target a map comes back as a HashMap even when its keys are 0, 1, 2
            // and so on, unlike the Firebase client, which returns such array-like data as a List.
            return copyOut(plain);
        }
        if (c == String.class || c == Boolean.class || c == boolean.class) {
            if (c == String.class ? plain instanceof String : plain instanceof Boolean) {
                return plain;
            }
        } else if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            if (plain instanceof Number) {
                Number n = (Number) plain;
                if (c == int.class || c == Integer.class) {
                    // A Long outside the 32-bit range wraps silently through intValue() in this
                    // stub, unlike the Firebase client, which throws a DatabaseException when
                    // asked for an int it can't hold.
                    return n.intValue();
                } else if (c == long.class || c == Long.class) {
                    return n.longValue();
                } else if (c == double.class || c == Double.class) {
                    return n.doubleValue();
                } else if (c == float.class || c == Float.class) {
                    return n.floatValue();
                }
            }
        } else if (plain instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) plain;
            if (Map.class.isAssignableFrom(c)) {
                Type valueType = type instanceof ParameterizedType
                        ? ((ParameterizedType) type).getActualTypeArguments()[1] : Object.class;
                Map<String, Object> result = new HashMap<>();
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    result.put((String) e.getKey(), convert(e.getValue(), valueType));
                }
                return result;
            }
            // A List target also reaches toBean and fails there, since an interface has no
            // constructor, whereas the Firebase client builds a List from array-like data.
            return toBean(map, c);
        }
        throw new DatabaseException("Failed to convert value of type " + plain.getClass().getName()
                + " to " + c.getSimpleName());
    }

    private static Object toBean(Map<?, ?> map, Class<?> c) {
        Object bean;
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + c.getName() + " can't be built through a no-argument constructor", e);
        }
        Map<String, Method> setters = setters(c);
        Map<String, Field> fields = fields(c);
        // A key with no matching setter or public field is dropped without a word in this stub,
        // unlike the Firebase client, which logs a warning naming the missing property and class.
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Method setter = setters.get(e.getKey());
            Field field = fields.get(e.getKey());
            if (setter != null) {
                invoke(setter, bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
            } else if (field != null) {
                try {
                    field.set(bean, convert(e.getValue(), field.getGenericType()));
                } catch (IllegalAccessException ex) {
                    throw new DatabaseException("Can't set field " + e.getKey(), ex);
                }
            }
        }
        return bean;
    }

    /** Public getX()/isX() methods by property name. */
    private static Map<String, Method> getters(Class<?> c) {
        Map<String, Method> getters = new LinkedHashMap<>();
        for (Method m : c.getMethods()) {
            String name = m.getName();
            boolean prefixed = name.startsWith("get") && name.length() > 3 || name.startsWith("is") && name.length() > 2;
            if (prefixed && m.getParameterCount() == 0 && m.getReturnType() != void.class
                    && !Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class) {
                getters.putIfAbsent(propertyName(name, name.startsWith("is") ? 2 : 3), m);
            }
        }
        return getters;
    }

    /** Public setX(value) methods by property name. */
    private static Map<String, Method> setters(Class<?> c) {
        Map<String, Method> setters = new HashMap<>();
        for (Method m : c.getMethods()) {
            String name = m.getName();
            if (name.startsWith("set") && name.length() > 3 && m.getParameterCount() == 1
                    && !Modifier.isStatic(m.getModifiers())) {
                setters.putIfAbsent(propertyName(name, 3), m);
            }
        }
        return setters;
    }

    /** Public instance fields by name. */
    private static Map<String, Field> fields(Class<?> c) {
        Map<String, Field> fields = new LinkedHashMap<>();
        for (Field f : c.getFields()) {
            int modifiers = f.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                fields.putIfAbsent(f.getName(), f);
            }
        }
        return fields;
    }

    /** What follows the prefix, its leading upper-case letters lower-cased: getprof is "prof", getNn "nn". */
    private static String propertyName(String methodName, int prefixLength) {
        char[] chars = methodName.substring(prefixLength).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static Object invoke(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Can't call " + m.getName(), e);
        } catch (InvocationTargetException e) {
            throw new DatabaseException("Failed calling " + m.getName(), e.getCause());
        }
    }

    /** Key order: keys that are 32-bit integers first, numerically, then the others lexicographically. */
    static int compareKeys(String a, String b) {
        Integer ia = intKey(a);
        Integer ib = intKey(b);
        if (ia != null && ib != null) {
            return Integer.compare(ia, ib);
        }
        if (ia != null || ib != null) {
            return ia != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) {
            return null;
        }
        long value = Long.parseLong(key);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            return null;
        }
        return (int) value;
    }

    /** Value order: null, false, true, numbers ascending, strings lexicographically, then maps (all equal). */
    static int compareValues(Object a, Object b) {
        int byRank = Integer.compare(rank(a), rank(b));
        if (byRank != 0) {
            return byRank;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        } else if (v instanceof Boolean) {
            return (Boolean) v ? 2 : 1;
        } else if (v instanceof Number) {
            return 3;
        } else if (v instanceof String) {
            return 4;
        }
        return 5;
    }
}
