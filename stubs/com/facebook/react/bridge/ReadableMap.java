// Stand-in for the React Native bridge (the modules' host program): the real bridge needs native
// libraries that do not load on the JVM. Map- and list-backed values, written from the modules' calls.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.Map;

public interface ReadableMap {
    boolean hasKey(String key);

    ReadableType getType(String key);

    String getString(String key);

    double getDouble(String key);

    boolean getBoolean(String key);

    ReadableMap getMap(String key);

    ReadableArray getArray(String key);

    Iterator<Map.Entry<String, Object>> getEntryIterator();
}
