package com.selviren.mobile.sdk.core.analytics.model.payload

import android.app.Activity

/** Which activity an event comes from, and which activity started it for a result, if one did. */
internal class ActivityPayload(private val activity: String, private val callingActivity: String?) {

    fun params() = mapOf("activity" to activity, "callingActivity" to callingActivity)

    companion object {
        fun from(activity: Activity) = ActivityPayload(activity.javaClass.name, activity.callingActivity?.className)
    }
}
