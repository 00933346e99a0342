/*
 * Turns any Java object into a JSON-style string by reflection. The public toJSONString starts a
 * fresh set of already-entered objects, and the private toJSONString picks an encoder by runtime
 * type: arrays, scalars, dates, maps, iterables, or plain objects. The array, map, iterable and
 * object encoders add their container to that set before recursing back into toJSONString. Objects
 * and maps then leave out any value the set already holds. Because nothing is ever removed from
 * the set, a second reference anywhere in the graph is skipped, not just a reference back to an
 * ancestor.
 */
package com.ixdeto.agent.utils;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 简单JSONUtils.
 *
 */
public class JSONUtils {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private final static ThreadLocal<DateFormat> DEFAULT_DATE_FORMAT
            = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E"));

    /**
     * Pairs a JSON key with the Method or Field that supplies its value.
     */
    private static class JSONNameValuePair<T> {

        private final String name;
        private final T accessor;

        private JSONNameValuePair(String name, T accessor) {
            this.name = name;
            this.accessor = accessor;
        }

        private static final Object[] ARGS = new Object[] {};

        /**
         * Calls a no-argument method or reads a field. If access fails, it prints the stack trace
         * and returns null, which the caller writes as null.
         */
        public Object accessValue(Object instance) {
            if (accessor instanceof Method) {
                try {
                    return ((Method) accessor).invoke(instance, ARGS);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } else if (accessor instanceof Field) {
                Field field = (Field) accessor;
                // Private fields are made accessible only for this read, and the finally block
                // restores the old flag even if the read throws.
                boolean isAccessible = field.isAccessible();
                if (!isAccessible) {
                    field.setAccessible(true);
                }
                try {
                    return field.get(instance);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } finally {
                    if (!isAccessible) {
                        field.setAccessible(false);
                    }
                }
            }
            return null;
        }
    }

    /**
     * obj.getClass() never returns a primitive class, so in practice the wrapper, CharSequence,
     * URL and URI checks are the ones that match.
     */
    private static boolean isPrimary(Class clazz) {
        return byte.class.isAssignableFrom(clazz)
                || Byte.class.isAssignableFrom(clazz)
                || short.class.isAssignableFrom(clazz)
                || Short.class.isAssignableFrom(clazz)
                || int.class.isAssignableFrom(clazz)
                || Integer.class.isAssignableFrom(clazz)
                || long.class.isAssignableFrom(clazz)
                || Long.class.isAssignableFrom(clazz)
                || boolean.class.isAssignableFrom(clazz)
                || Boolean.class.isAssignableFrom(clazz)
                || float.class.isAssignableFrom(clazz)
                || Float.class.isAssignableFrom(clazz)
                || double.class.isAssignableFrom(clazz)
                || Double.class.isAssignableFrom(clazz)
                || CharSequence.class.isAssignableFrom(clazz)
                || URL.class.isAssignableFrom(clazz)
                || URI.class.isAssignableFrom(clazz);

    }

    private static List<JSONNameValuePair> getFieldList(Class clazz) {
        return getFieldList(clazz, true);
    }

    /**
     * Only fields declared on clazz itself are used, not inherited ones. Static fields are always
     * dropped, and non-public fields are dropped only when publicOnly is true.
     */
    private static List<JSONNameValuePair> getFieldList(Class clazz, boolean publicOnly) {
        Field[] fields = clazz.getDeclaredFields();
        List<JSONNameValuePair> fieldList = new LinkedList<JSONNameValuePair>();
        for(Field f : fields) {
            int modifiers = f.getModifiers();
            if (!Modifier.isStatic(modifiers) && ((publicOnly && Modifier.isPublic(modifiers)) || !publicOnly)) {
                JSONNameValuePair pair = new JSONNameValuePair(f.getName(), f);
                fieldList.add(pair);
            }
        }
        return fieldList;
    }

    /**
     * Treats each declared public, non-static, no-argument method named get plus at least one more
     * character as a property. The fourth character is lower-cased: getFooBar gives fooBar, and
     * getX gives x. Inherited methods such as getClass are not seen, since only declared methods
     * are read.
     */
    private static List<JSONNameValuePair> getGetterList(Class clazz) {
        Method[] methods = clazz.getDeclaredMethods();
        List<JSONNameValuePair> methodList = new LinkedList<JSONNameValuePair>();
        for(Method m : methods) {
            int modifiers = m.getModifiers();
            if(Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && (m.getParameterTypes().length == 0)) {
                String mName = m.getName();
                int mNameLen = mName.length();
                if (mName.startsWith("get") && mNameLen > 3) {
                    StringBuilder nameBuilder = new StringBuilder();
                    nameBuilder.append(mName.substring(3, 4).toLowerCase());
                    if (mNameLen > 4) {
                        nameBuilder.append(mName.substring(4));
                    }
                    JSONNameValuePair pair = new JSONNameValuePair(nameBuilder.toString(), m);
                    methodList.add(pair);
                }
            }
        }
        return methodList;
    }

    /**
     * Writes obj as a JSON object made from its getters and fields.
     */
    private static String toJSONObjectString(Class clazz, Object obj, Set referContext) {
        boolean showClass = false;
        boolean publicOnly = true;
        boolean showGetters = true;

        // Types that are neither Serializable nor under the com.ixdeto package get a
        // "$class" entry with their simple name. They are read through every non-static field,
        // private ones included, and their getters are ignored.
        if (!Serializable.class.isAssignableFrom(clazz) && !clazz.getName().startsWith("com.ixdeto")) {
            showClass = true;
            publicOnly = false;
            showGetters = false;
        }

        // Added before the members are read, so a member that points back to obj is left out
        // instead of recursing forever.
        referContext.add(obj);

        // Getters go in first, and a field is added only if no getter has the same name, so
        // getters win. HashMap iteration makes the key order unspecified.
        Map<String, JSONNameValuePair> map = new HashMap<String, JSONNameValuePair>();
        if (showGetters) {
            List<JSONNameValuePair> getters = getGetterList(clazz);
            for (JSONNameValuePair getter : getters) {
                map.put(getter.name, getter);
            }
        }
        List<JSONNameValuePair> fields = getFieldList(clazz, publicOnly);
        for (JSONNameValuePair field : fields) {
            if (!map.containsKey(field.name)) {
                map.put(field.name, field);
            }
        }
        StringBuilder builder = new StringBuilder();
        Iterator<String> it = map.keySet().iterator();
        builder.append('{');
        if (showClass) {
            builder.append("\"$class\": \"").append(clazz.getSimpleName()).append("\"");
        }
        boolean firstItem = true;
        while(it.hasNext()) {
            String key = it.next();
            JSONNameValuePair pair = map.get(key);
            Object value = pair.accessValue(obj);
            // The whole key is omitted, not written as null. Because the set is a HashSet, a value
            // that merely equals an already-entered object is also skipped.
            if (referContext.contains(value)) {
                continue;
            }
            String parsed = toJSONString(value, referContext);
            // The separator goes before each emitted pair but a first one that no "$class" precedes.
            if (showClass || !firstItem) {
                builder.append(", ");
            }
            firstItem = false;
            builder.append("\"").append(key).append("\": ");
            builder.append(parsed);
        }
        builder.append('}');
        return builder.toString();
    }

    /**
     * Each call gets its own empty set, so separate calls never hide each other's objects.
     */
    public static String toJSONString(Object obj) {
        return toJSONString(obj, new HashSet());
    }

    private static String toJSONString(Object obj, Set referContext) {

        if (obj == null) {
            return "null";
        }

        // The checks run in a fixed order: arrays first, then Date before Map and Map before
        // Iterable. An object matching several types is encoded by the first check that matches.
        Class clazz = obj.getClass();

        if (clazz.isArray()) {
            return toJSONArrayString(obj, referContext);
        }

        String parsed = null;

        if (isPrimary(clazz)) {

            // Numbers and booleans come out unquoted as their String.valueOf text. Text is quoted
            // and escaped, and URL or URI becomes a one-key object.
            parsed = String.valueOf(obj);

            if (CharSequence.class.isAssignableFrom(clazz)) {
                parsed = '"' + escape(parsed) + '"';
            } else if (URL.class.isAssignableFrom(clazz)) {
                parsed = "{\"$url\": \"" + escape(parsed) + "\"}";
            } else if (URI.class.isAssignableFrom(clazz)) {
                parsed = "{\"$uri\": \"" + escape(parsed) + "\"}";
            }

        } else if (Date.class.isAssignableFrom(clazz)) {
            parsed = '"' + DEFAULT_DATE_FORMAT.get().format(obj) + '"';
        } else if (Map.class.isAssignableFrom(clazz)) {
            parsed = toJSONMapString((Map) obj, referContext);
        } else if (Iterable.class.isAssignableFrom(clazz)) {
            parsed = toJSONIterableString((Iterable) obj, referContext);
        } else {
            parsed = toJSONObjectString(clazz, obj, referContext);
        }

        return parsed;
    }

    /**
     * Escapes quotes, backslashes and control characters for a JSON string.
     */
    private static String escape(String text) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                builder.append('\\').append(c);
            } else if (c < 0x20) {
                builder.append(String.format("\\u%04x", (int) c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    private static String toJSONArrayString(Object array, Set referContext) {
        referContext.add(array);
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        int len = Array.getLength(array);
        for (int i = 0; i < len; i++) {
            // Array.get boxes primitive elements, so an int[] element arrives as an Integer.
            // Elements are not checked against the set before they are encoded.
            Object obj = Array.get(array, i);
            String parsed = toJSONString(obj, referContext);
            builder.append(parsed);
            // Puts a separator after every element except the last, and an empty array gives [].
            if (i < (len -1)) {
                builder.append(", ");
            }
        }
        builder.append(']');
        return builder.toString();
    }

    private static String toJSONMapString(Map map, Set referContext) {
        referContext.add(map);
        StringBuilder builder = new StringBuilder();
        builder.append('{');
        Iterator it = map.keySet().iterator();
        boolean firstItem = true;
        while(it.hasNext()) {
            Object key = it.next();
            Object value = map.get(key);
            if (referContext.contains(value)) {
                continue;
            }
            String parsed = toJSONString(value, referContext);
            // firstItem changes only when an entry is actually written, so skipped entries leave
            // no stray separator.
            if (!firstItem) {
                builder.append(", ");
            }
            firstItem = false;
            // Keys go through String.valueOf, so a null key becomes the key "null".
            builder.append("\"").append(escape(String.valueOf(key))).append("\": ");
            builder.append(parsed);
        }
        builder.append('}');
        return builder.toString();
    }

    private static String toJSONIterableString(Iterable iterable, Set referContext) {
        referContext.add(iterable);
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        Iterator it = iterable.iterator();
        while(it.hasNext()) {
            Object obj = it.next();
            String parsed = toJSONString(obj, referContext);
            builder.append(parsed);
            // Uses the iterator's hasNext to decide on the separator, so no length is needed and
            // one-shot iterables work.
            if (it.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append(']');
        return builder.toString();
    }
}
