// Stand-in for the React Native bridge (the modules' host program): the real bridge needs native
// libraries that do not load on the JVM. Map- and list-backed values, written from the modules' calls.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A JS object: keys in the order they were put. */
public final class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** A map of alternating keys and values, as JS would pass it: {@code of("a", 1.0, "b", "x")}. */
    public static JavaOnlyMap of(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            Values.typeOf(value);
            map.values.put((String) keysAndValues[i], value);
        }
        return map;
    }

    public Object get(String key) {
        return values.get(key);
    }

    @Override public boolean hasKey(String key) { return values.containsKey(key); }
    @Override public ReadableType getType(String key) { return Values.typeOf(values.get(key)); }
    @Override public String getString(String key) { return (String) values.get(key); }
    @Override public double getDouble(String key) { return ((Number) values.get(key)).doubleValue(); }
    @Override public boolean getBoolean(String key) { return (Boolean) values.get(key); }
    @Override public ReadableMap getMap(String key) { return (ReadableMap) values.get(key); }
    @Override public ReadableArray getArray(String key) { return (ReadableArray) values.get(key); }
    @Override public Iterator<Map.Entry<String, Object>> getEntryIterator() { return values.entrySet().iterator(); }

    @Override public void putNull(String key) { values.put(key, null); }
    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
    @Override public void putDouble(String key, double value) { values.put(key, value); }
    @Override public void putInt(String key, int value) { values.put(key, value); }
    @Override public void putString(String key, String value) { values.put(key, value); }
    @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }
    @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }

    @Override public boolean equals(Object o) { return o instanceof JavaOnlyMap && values.equals(((JavaOnlyMap) o).values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
