/*
 * Builder gathers params in insertion order, and build copies them, so later adds leave a built
 * event unchanged.
 */
package com.selviren.mobile.sdk.core.analytics.model

import android.util.Log
import com.selviren.mobile.sdk.core.analytics.model.payload.ActivityPayload

internal class AnalyticsEvent(val name: String, val level: Int, val params: Map<String, String?>) {

    class Builder(private val name: String, private val level: Int, message: String? = null) {
        /**
         * An error builder puts its message first under "message"; an info builder has none.
         */
        private val params = linkedMapOf<String, String?>().apply { if (message != null) put("message", message) }

        /**
         * A payload key already present is overwritten.
         */
        fun add(payload: ActivityPayload) = apply { params.putAll(payload.params()) }

        fun build() = AnalyticsEvent(name, level, params.toMap())
    }

    companion object {
        fun errorBuilder(logCode: String, message: String) = Builder(logCode, Log.ERROR, message)

        fun infoBuilder(name: String) = Builder(name, Log.INFO)
    }
}
