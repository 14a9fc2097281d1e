// Stand-in for the React Native bridge (the modules' host program): the real bridge needs native
// libraries that do not load on the JVM. Map- and list-backed values, written from the modules' calls.
package com.facebook.react.bridge;

/** What JS awaits: settled once by the module. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);
}
