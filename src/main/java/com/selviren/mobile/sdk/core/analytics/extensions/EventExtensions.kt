/*
 * Starts an info-level builder named by the event's eventName; callers add payloads, then log it.
 */
package com.selviren.mobile.sdk.core.analytics.extensions

import com.selviren.mobile.sdk.core.analytics.Analytics
import com.selviren.mobile.sdk.core.analytics.model.AnalyticsEvent

internal fun createEvent(event: Analytics.Event): AnalyticsEvent.Builder = AnalyticsEvent.infoBuilder(event.eventName)
