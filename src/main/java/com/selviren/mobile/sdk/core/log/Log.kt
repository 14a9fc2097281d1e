/*
 * Debug and error log helpers tagged with the caller's simple class name.
 */
package com.selviren.mobile.sdk.core.log

import android.util.Log

internal fun Any.logd(message: String) {
    Log.d(javaClass.simpleName, message)
}

internal fun Any.loge(message: String) {
    Log.e(javaClass.simpleName, message)
}
