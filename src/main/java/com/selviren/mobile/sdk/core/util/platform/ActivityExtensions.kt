/*
 * Two checks on an activity: was it started for a result, and does the app have more than one
 * task.
 */
package com.selviren.mobile.sdk.core.util.platform

import android.app.Activity
import android.app.ActivityManager
import android.content.Context

internal fun Activity.calledForResult(): Boolean = callingActivity != null

internal fun Activity.appHasMultipleTasks(): Boolean =
    (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).appTasks.size > 1
