package com.selviren.mobile.sdk.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.selviren.mobile.sdk.R
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.core.analytics.Analytics
import com.selviren.mobile.sdk.core.analytics.AnalyticsEventLogger
import com.selviren.mobile.sdk.core.analytics.extensions.createEvent
import com.selviren.mobile.sdk.core.analytics.model.AnalyticsEvent
import com.selviren.mobile.sdk.core.analytics.model.payload.ActivityPayload
import com.selviren.mobile.sdk.core.log.loge
import com.selviren.mobile.sdk.core.log.logd
import com.selviren.mobile.sdk.core.util.app.PackageNameProvider
import com.selviren.mobile.sdk.core.util.platform.IntentUtils
import com.selviren.mobile.sdk.core.util.platform.appHasMultipleTasks
import com.selviren.mobile.sdk.core.util.platform.calledForResult
import com.newrelic.agent.android.background.ApplicationStateMonitor

/**
 * Activity without UI that receives the return intent, checks it and finishes right away.
 */
internal class KlarnaReturnReceiverActivity : AppCompatActivity() {

    companion object {
        private fun mergeSchemeAndPackageName(scheme: String, packageName: String) = "$scheme://$packageName"
        fun getReturnUrl(): String {
            // The application reference may be null, for instance before the SDK has one set. In
            // that case the resource cannot be read, and the literal scheme below is used instead.
            val appContext = KlarnaMobileSDKCommon.application?.applicationContext
            return if (appContext != null) {
                mergeSchemeAndPackageName(
                    scheme = appContext.getString(R.string.klarna_mobile_sdk_return_url_scheme),
                    packageName = PackageNameProvider.getPackageName()
                )
            } else {
                mergeSchemeAndPackageName(
                    scheme = "klarna-mobile-sdk-return",
                    packageName = PackageNameProvider.getPackageName()
                )
            }
        }
    }

    /**
     * Occurs when the activity is created.
     * Logs the received intent, checks it and finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val eventLogger = AnalyticsEventLogger(null, null)
            // Receipt is logged first, so every launch that reaches onCreate produces this event,
            // even if a later check rejects it.
            eventLogger.logAnalyticEvent(createEvent(Analytics.Event.RETURN_RECEIVER_RECEIVED_INTENT))

            // An early return here skips the remaining checks, but the finally block below still
            // finishes the activity.
            if (calledForResult()) {
                val message = "KlarnaReturnReceiverActivity was started for a result unexpectedly by ${callingActivity?.className}"
                logd(message)
                val event = AnalyticsEvent.errorBuilder(
                    logCode = "returnReceiverCalledForResult",
                    message = message
                ).add(ActivityPayload.from(this))
                eventLogger.logAnalyticEvent(event)
                return
            }

            // Multiple tasks are only reported, and the sanitization check still runs afterwards.
            if (appHasMultipleTasks()) {
                val message = "Detected multiple tasks."
                loge(message)
                val event = AnalyticsEvent.errorBuilder(
                    logCode = "returnReceiverMultipleTasksDetected",
                    message = message
                )
                eventLogger.logAnalyticEvent(event)
            }

            // exceptionOrNull is non-null only when sanitization failed. A sanitized intent skips
            // this block, and the activity simply finishes with nothing further done.
            IntentUtils.checkRedirectResultIntentSanitization(intent).exceptionOrNull()?.let {
                val errorMessage = it.message
                    ?: "KlarnaReturnReceiverActivity was created but its intent is not sanitized." +
                    "Source: ${callingActivity?.className}"
                logd(errorMessage)
                val logCode = "returnReceiverCalledWithUnsanitizedIntent"
                val event = AnalyticsEvent.errorBuilder(
                    logCode = logCode,
                    message = errorMessage
                ).add(ActivityPayload.from(this))
                eventLogger.logAnalyticEvent(event)
                return
            }
        } catch (e: Exception) {
            // Failures are ignored; the activity is finished in any case.
        } finally {
            // Runs after normal completion, after either early return and after a caught
            // exception, so onCreate always finishes the activity.
            finish()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A new intent delivered to a running instance is not processed again; the activity just
        // closes.
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Finishing in onResume as well means the activity closes even if an earlier finish did
        // not take effect before it became visible.
        finish()
    }

    override fun onStart() {
        super.onStart()
        // Reports the start to the application state monitor, and onStop reports the matching
        // stop.
        ApplicationStateMonitor.getInstance().activityStarted()
    }

    override fun onStop() {
        super.onStop()
        ApplicationStateMonitor.getInstance().activityStopped()
    }
}
