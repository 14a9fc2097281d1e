/*
 * Keeps one Volley queue built on the application context, so the queue does not hold on to an
 * activity; this class never assigns the public static instance field.
 */
package com.lorlavan.tpvvinapplibrary.request;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley queue of the library.
 */
public final class RequestQueueHolder {
    public static RequestQueueHolder instance;

    private final RequestQueue queue;

    public RequestQueueHolder(Context context) {
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public final RequestQueue getQueue() {
        return queue;
    }
}
