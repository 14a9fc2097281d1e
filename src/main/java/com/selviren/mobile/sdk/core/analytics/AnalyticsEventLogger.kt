/*
 * Prints each built event to the Android log at the event's own level under one fixed tag, with
 * the known context appended.
 */
package com.selviren.mobile.sdk.core.analytics

import android.util.Log
import com.selviren.mobile.sdk.core.analytics.model.AnalyticsEvent

/** Logs analytics events; [integration] and [sessionId], when known, go with each one. */
internal class AnalyticsEventLogger(private val integration: String?, private val sessionId: String?) {

    fun logAnalyticEvent(builder: AnalyticsEvent.Builder) {
        val event = builder.build()
        val context = mapOf("integration" to integration, "sessionId" to sessionId).filterValues { it != null }
        // In params + context, a context key replaces an event param of the same name.
        Log.println(event.level, TAG, "${event.name} ${event.params + context}")
    }

    companion object {
        const val TAG = "SelvirenAnalytics"
    }
}
