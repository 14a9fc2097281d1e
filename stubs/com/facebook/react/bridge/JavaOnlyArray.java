// Stand-in for the React Native bridge (the modules' host program): the real bridge needs native
// libraries that do not load on the JVM. Map- and list-backed values, written from the modules' calls.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A JS array. */
public final class JavaOnlyArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    public static JavaOnlyArray of(Object... items) {
        JavaOnlyArray array = new JavaOnlyArray();
        // Each item's type is checked before anything is stored, so an item that is not a JS value
        // (null, Boolean, Number, String, map or array) throws IllegalArgumentException here;
        // React Native's JavaOnlyArray.of stores the items without checking them.
        for (Object item : items) Values.typeOf(item);
        array.values.addAll(Arrays.asList(items));
        return array;
    }

    public Object get(int index) {
        return values.get(index);
    }

    @Override public int size() { return values.size(); }

    @Override
    public Dynamic getDynamic(int index) {
        final Object value = values.get(index);
        return new Dynamic() {
            @Override public ReadableType getType() { return Values.typeOf(value); }
            @Override public String asString() { return (String) value; }
            @Override public double asDouble() { return ((Number) value).doubleValue(); }
            @Override public boolean asBoolean() { return (Boolean) value; }
            @Override public ReadableMap asMap() { return (ReadableMap) value; }
            @Override public ReadableArray asArray() { return (ReadableArray) value; }
        };
    }

    @Override public void pushNull() { values.add(null); }
    @Override public void pushBoolean(boolean value) { values.add(value); }
    @Override public void pushDouble(double value) { values.add(value); }
    @Override public void pushInt(int value) { values.add(value); }
    @Override public void pushString(String value) { values.add(value); }
    @Override public void pushMap(ReadableMap value) { values.add(value); }
    @Override public void pushArray(ReadableArray value) { values.add(value); }

    @Override public boolean equals(Object o) { return o instanceof JavaOnlyArray && values.equals(((JavaOnlyArray) o).values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
