/*
 * Acts as an invisible hand-off point for authentication redirects. onCreate checks how the
 * activity was launched and logs analytics errors for unexpected cases. Only when the incoming
 * intent passes the sanitization check does it relay the intent's data URI to
 * KlarnaRedirectLauncherActivity. No state is kept between launches, and both branches of onCreate
 * end in finish(). onStart and onStop only report lifecycle changes to the application state
 * monitor.
 */
package com.selviren.mobile.sdk.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.selviren.mobile.sdk.core.analytics.Analytics
import com.selviren.mobile.sdk.core.analytics.AnalyticsEventLogger
import com.selviren.mobile.sdk.core.analytics.model.AnalyticsEvent
import com.selviren.mobile.sdk.core.analytics.model.payload.ActivityPayload
import com.selviren.mobile.sdk.core.log.logd
import com.selviren.mobile.sdk.core.log.loge
import com.selviren.mobile.sdk.core.util.platform.IntentUtils
import com.selviren.mobile.sdk.core.util.platform.appHasMultipleTasks
import com.selviren.mobile.sdk.core.util.platform.calledForResult
import com.newrelic.agent.android.background.ApplicationStateMonitor

/**
 * Receives authentication redirects and, once the intent is verified as sanitized,
 * forwards its data to [KlarnaRedirectLauncherActivity].
 */
internal class KlarnaAuthenticationRedirectReceiverActivity : AppCompatActivity() {

    /**
     * Occurs when the activity is created.
     * Checks the intent, forwards it to the redirect launcher and finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When launched for a result, nothing is forwarded. The launch is only logged and sent as
        // an error event before finishing.
        val isForResult = calledForResult()
        if (isForResult) {
            val message =
                "KlarnaAuthenticationRedirectReceiverActivity was started for a result unexpectedly by ${callingActivity?.className}"
            logd(message)
            val event = AnalyticsEvent.errorBuilder(
                logCode = "authenticationRedirectReceiverCalledForResult",
                message = message
            ).add(ActivityPayload.from(this))
            AnalyticsEventLogger(null, null).logAnalyticEvent(event)
        } else {
            val eventLogger = AnalyticsEventLogger(null, null)
            // Multiple tasks are only reported here. Processing still continues to the
            // sanitization check.
            if (appHasMultipleTasks()) {
                val message =
                    "Detected multiple tasks. Authentication Browser might not be able to work properly on multiple task app."
                loge(message)
                val event = AnalyticsEvent.errorBuilder("multipleTaskDetected", message)
                eventLogger.logAnalyticEvent(event)
            }
            // The check returns a Kotlin Result, so exactly one of the onSuccess and onFailure
            // blocks below runs.
            val isSanitized = IntentUtils.checkRedirectResultIntentSanitization(intent)

            isSanitized.onSuccess {
                eventLogger.logAnalyticEvent(
                    AnalyticsEvent.infoBuilder(Analytics.Event.AUTHENTICATION_REDIRECT_RECEIVER_CALLED.eventName)
                )

                val redirectLauncherActivity =
                    Intent(this, KlarnaRedirectLauncherActivity::class.java).apply {
                        // The forwarded intent is addressed explicitly to the launcher class and
                        // carries over only the incoming data URI, not any extras.
                        action = Intent.ACTION_VIEW
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        data = intent.data
                        // Adding these two distinct bit flags equals OR-ing them. Together they
                        // make Android reuse a launcher instance already in the task, clearing the
                        // activities above it and delivering this intent to its onNewIntent
                        // instead of creating a new instance.
                        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }

                startActivity(redirectLauncherActivity)
            }
            isSanitized.onFailure {
                // A failure without a message falls back to a generic text with the caller's class
                // name, which may print as null.
                val errorMessage = it.message
                    ?: "KlarnaAuthenticationRedirectReceiverActivity was created but its intent is not sanitized.Source: ${callingActivity?.className}"
                logd(errorMessage)
                val logCode = "authenticationRedirectReceiverCalledWithUnsanitizedIntent"
                val errorEvent = AnalyticsEvent.errorBuilder(
                    logCode = logCode,
                    message = errorMessage
                ).add(ActivityPayload.from(this))
                eventLogger.logAnalyticEvent(errorEvent)
            }
        }
        // Runs after either branch so the receiver does not stay open, whether or not anything was
        // forwarded.
        finish()
    }

    override fun onStart() {
        super.onStart()
        // Reports the start to the application state monitor; onStop reports the matching stop, so
        // the two calls stay paired.
        ApplicationStateMonitor.getInstance().activityStarted()
    }

    override fun onStop() {
        super.onStop()
        ApplicationStateMonitor.getInstance().activityStopped()
    }
}
