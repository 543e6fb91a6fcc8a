// Stand-in for Firebase Realtime Database: the SDK's class mapper (Firebase is not served by any registry).
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns Java values into the stored form and back, as the SDK does. Stored values are String,
 * Boolean, Long, Double and maps of them with String keys (ordered as the database orders
 * keys); lists are stored as maps keyed "0", "1", ... A class is mapped through its public
 * fields and its public getters/setters ("getFooBar" and "setFooBar" are property "fooBar"),
 * leaving out those marked {@link Exclude}; reading needs a no-argument constructor.
 */
final class ClassMapper {
    private ClassMapper() {
    }

    // ---- Java -> stored form ----

    static Object serialize(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof String || o instanceof Boolean) {
            return o;
        }
        if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) {
            return ((Number) o).longValue();
        }
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new DatabaseException("Invalid value: NaN and Infinity are not supported");
            }
            if (d == Math.rint(d) && Math.abs(d) <= (double) Long.MAX_VALUE) {
                return (long) d;
            }
            return d;
        }
        if (o instanceof Number) {
            throw new DatabaseException("Numbers of type " + o.getClass().getSimpleName() + " are not supported, please use an int, long, float or double");
        }
        if (o instanceof Character) {
            throw new DatabaseException("Characters are not supported, please use Strings");
        }
        if (o instanceof Enum) {
            return ((Enum<?>) o).name();
        }
        if (o instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) o;
            if (map.size() == 1 && ".sv".equals(map.keySet().iterator().next())) {
                if ("timestamp".equals(map.get(".sv"))) {
                    return System.currentTimeMillis();
                }
            }
            TreeMap<String, Object> result = new TreeMap<>(Keys.ORDER);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                Keys.validateKey((String) entry.getKey());
                Object value = serialize(entry.getValue());
                if (value != null) {
                    result.put((String) entry.getKey(), value);
                }
            }
            return result.isEmpty() ? null : result;
        }
        if (o instanceof Collection) {
            return serializeList(new ArrayList<>((Collection<?>) o));
        }
        if (o.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(o); i++) {
                list.add(Array.get(o, i));
            }
            return serializeList(list);
        }
        return serializeBean(o);
    }

    private static Object serializeList(List<?> list) {
        TreeMap<String, Object> result = new TreeMap<>(Keys.ORDER);
        for (int i = 0; i < list.size(); i++) {
            Object value = serialize(list.get(i));
            if (value != null) {
                result.put(Integer.toString(i), value);
            }
        }
        return result.isEmpty() ? null : result;
    }

    private static Object serializeBean(Object bean) {
        Class<?> type = bean.getClass();
        Map<String, Object> properties = new LinkedHashMap<>();
        try {
            for (Field field : type.getFields()) {
                if (isMappedField(field)) {
                    properties.put(field.getName(), field.get(bean));
                }
            }
            for (Method method : type.getMethods()) {
                if (isGetter(method)) {
                    properties.put(propertyName(method.getName()), method.invoke(bean));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to serialize " + type.getName(), e);
        }
        TreeMap<String, Object> result = new TreeMap<>(Keys.ORDER);
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            Object value = serialize(entry.getValue());
            if (value != null) {
                result.put(entry.getKey(), value);
            }
        }
        return result.isEmpty() ? null : result;
    }

    // ---- stored form -> Java ----

    /** The stored value as plain Java: maps become HashMaps, list-like maps ArrayLists. */
    static Object toPlain(Object stored) {
        if (!(stored instanceof Map)) {
            return stored;
        }
        Map<?, ?> map = (Map<?, ?>) stored;
        List<Object> list = asList(map);
        if (list != null) {
            List<Object> result = new ArrayList<>();
            for (Object item : list) {
                result.add(toPlain(item));
            }
            return result;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return result;
    }

    /** The map as a list when all its keys are small non-negative integers, else null. */
    private static List<Object> asList(Map<?, ?> map) {
        int max = -1;
        for (Object key : map.keySet()) {
            Integer index = Keys.intKey((String) key);
            if (index == null || index < 0) {
                return null;
            }
            max = Math.max(max, index);
        }
        if (max >= 2 * map.size()) {
            return null;
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i <= max; i++) {
            list.add(map.get(Integer.toString(i)));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object stored, Class<T> type) {
        return (T) deserialize(stored, type);
    }

    static Object deserialize(Object stored, Type type) {
        if (type instanceof ParameterizedType) {
            return deserializeParameterized(stored, (ParameterizedType) type);
        }
        if (type instanceof WildcardType) {
            return deserialize(stored, ((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable || type instanceof GenericArrayType) {
            return toPlain(stored);
        }
        Class<?> cls = (Class<?>) type;
        if (stored == null) {
            if (cls.isPrimitive()) {
                throw new DatabaseException("Can't convert null to a primitive " + cls.getName());
            }
            return null;
        }
        if (cls == Object.class) {
            return toPlain(stored);
        }
        if (cls == String.class) {
            if (stored instanceof String) return stored;
            throw mismatch(stored, cls);
        }
        if (cls == Boolean.class || cls == boolean.class) {
            if (stored instanceof Boolean) return stored;
            throw mismatch(stored, cls);
        }
        if (cls == Integer.class || cls == int.class) {
            return (int) toLong(stored, Integer.MIN_VALUE, Integer.MAX_VALUE, cls);
        }
        if (cls == Long.class || cls == long.class) {
            return toLong(stored, Long.MIN_VALUE, Long.MAX_VALUE, cls);
        }
        if (cls == Short.class || cls == short.class) {
            return (short) toLong(stored, Short.MIN_VALUE, Short.MAX_VALUE, cls);
        }
        if (cls == Byte.class || cls == byte.class) {
            return (byte) toLong(stored, Byte.MIN_VALUE, Byte.MAX_VALUE, cls);
        }
        if (cls == Double.class || cls == double.class) {
            if (stored instanceof Number) return ((Number) stored).doubleValue();
            throw mismatch(stored, cls);
        }
        if (cls == Float.class || cls == float.class) {
            if (stored instanceof Number) return ((Number) stored).floatValue();
            throw mismatch(stored, cls);
        }
        if (cls.isEnum()) {
            if (stored instanceof String) {
                for (Object constant : cls.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equals(stored)) {
                        return constant;
                    }
                }
                throw new DatabaseException("Could not find enum value of " + cls.getName() + " for value \"" + stored + "\"");
            }
            throw mismatch(stored, cls);
        }
        if (Map.class.isAssignableFrom(cls) || Collection.class.isAssignableFrom(cls)) {
            throw new DatabaseException("Class " + cls.getName() + " has generic type parameters, please use GenericTypeIndicator instead");
        }
        if (cls.isArray()) {
            throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        }
        if (!(stored instanceof Map)) {
            throw mismatch(stored, cls);
        }
        return deserializeBean((Map<?, ?>) stored, cls);
    }

    private static Object deserializeParameterized(Object stored, ParameterizedType type) {
        Class<?> raw = (Class<?>) type.getRawType();
        if (stored == null) {
            return null;
        }
        if (Map.class.isAssignableFrom(raw)) {
            Type valueType = type.getActualTypeArguments()[1];
            if (!(stored instanceof Map)) {
                throw mismatch(stored, raw);
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) newInstance(raw.isInterface() ? HashMap.class : raw);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) stored).entrySet()) {
                result.put((String) entry.getKey(), deserialize(entry.getValue(), valueType));
            }
            return result;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Type itemType = type.getActualTypeArguments()[0];
            if (!(stored instanceof Map)) {
                throw mismatch(stored, raw);
            }
            List<Object> items = asList((Map<?, ?>) stored);
            if (items == null) {
                items = new ArrayList<Object>(((Map<?, ?>) stored).values());
            }
            @SuppressWarnings("unchecked")
            Collection<Object> result = (Collection<Object>) newInstance(raw.isInterface() ? ArrayList.class : raw);
            for (Object item : items) {
                result.add(deserialize(item, itemType));
            }
            return result;
        }
        return deserialize(stored, raw);
    }

    private static Object deserializeBean(Map<?, ?> stored, Class<?> cls) {
        Object bean = newInstance(cls);
        Map<String, Method> setters = new HashMap<>();
        for (Method method : cls.getMethods()) {
            if (isSetter(method)) {
                setters.put(propertyName(method.getName()), method);
            }
        }
        Map<String, Field> fields = new HashMap<>();
        for (Field field : cls.getFields()) {
            if (isMappedField(field)) {
                fields.put(field.getName(), field);
            }
        }
        try {
            for (Map.Entry<?, ?> entry : stored.entrySet()) {
                String name = (String) entry.getKey();
                Method setter = setters.get(name);
                if (setter != null) {
                    setter.invoke(bean, deserialize(entry.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field field = fields.get(name);
                if (field != null) {
                    field.set(bean, deserialize(entry.getValue(), field.getGenericType()));
                }
                // Other properties are left out, as the SDK does (it only logs them).
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to set a property of " + cls.getName(), e);
        }
        return bean;
    }

    private static Object newInstance(Class<?> cls) {
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + cls.getName() + " does not define a no-argument constructor. If you are using ProGuard, make sure these constructors are not stripped.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not create an instance of " + cls.getName(), e);
        }
    }

    private static long toLong(Object stored, long min, long max, Class<?> cls) {
        if (stored instanceof Long || stored instanceof Double) {
            double d = ((Number) stored).doubleValue();
            if (d >= min && d <= max) {
                return stored instanceof Long ? (Long) stored : (long) d;
            }
            throw new DatabaseException("Numeric value out of range of " + cls.getSimpleName() + ": " + stored);
        }
        throw mismatch(stored, cls);
    }

    private static DatabaseException mismatch(Object stored, Class<?> cls) {
        String from = stored instanceof Map ? "java.util.HashMap" : stored.getClass().getName();
        return new DatabaseException("Failed to convert value of type " + from + " to " + cls.getName());
    }

    // ---- properties ----

    private static boolean isMappedField(Field field) {
        int mod = field.getModifiers();
        return !Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !field.isAnnotationPresent(Exclude.class);
    }

    private static boolean isGetter(Method method) {
        String name = method.getName();
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getReturnType() == void.class || method.isAnnotationPresent(Exclude.class)
                || method.getDeclaringClass() == Object.class || method.isBridge()) {
            return false;
        }
        return (name.startsWith("get") && name.length() > 3) || (name.startsWith("is") && name.length() > 2);
    }

    private static boolean isSetter(Method method) {
        String name = method.getName();
        return name.startsWith("set") && name.length() > 3 && !Modifier.isStatic(method.getModifiers())
                && method.getParameterTypes().length == 1 && !method.isAnnotationPresent(Exclude.class)
                && !method.isBridge();
    }

    /** "getFooBar" and "setFooBar" give "fooBar"; leading capitals are all lowered ("getURL" gives "url"). */
    private static String propertyName(String methodName) {
        String rest = methodName.startsWith("is") ? methodName.substring(2) : methodName.substring(3);
        char[] chars = rest.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }
}
