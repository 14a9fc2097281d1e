// Stand-in for the React Native bridge (the modules' host program): the real bridge needs native
// libraries that do not load on the JVM. Map- and list-backed values, written from the modules' calls.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public interface ActivityEventListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);
}
