// Stand-in for the React Native bridge (the modules' host program): the real bridge needs native
// libraries that do not load on the JVM. Map- and list-backed values, written from the modules' calls.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The application context the host hands to each module. It keeps the current activity and the
 * modules' listeners, and the host delivers the activity's events through it.
 */
public class ReactApplicationContext extends ContextWrapper {
    private final List<ActivityEventListener> activityEventListeners = new ArrayList<>();
    private final List<LifecycleEventListener> lifecycleEventListeners = new ArrayList<>();
    private Activity currentActivity;

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleEventListeners.add(listener);
    }

    /** The host's activity came to the front. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : new ArrayList<>(lifecycleEventListeners)) listener.onHostResume();
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : new ArrayList<>(lifecycleEventListeners)) listener.onHostPause();
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : new ArrayList<>(lifecycleEventListeners)) listener.onHostDestroy();
        currentActivity = null;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : new ArrayList<>(activityEventListeners)) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        currentActivity = activity;
        for (ActivityEventListener listener : new ArrayList<>(activityEventListeners)) listener.onNewIntent(intent);
    }
}
