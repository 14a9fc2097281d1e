/*
 * Receives general redirects in an invisible activity and relays them to
 * KlarnaRedirectLauncherActivity, following the same flow as the authentication receiver but with
 * its own analytics codes and messages. onCreate rejects for-result launches and flags multiple
 * tasks. It then sanitizes the intent and either forwards its data URI or logs an error event.
 * Nothing is stored between launches, and the activity finishes at the end of onCreate on both
 * branches.
 */
package com.selviren.mobile.sdk.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.selviren.mobile.sdk.core.analytics.Analytics
import com.selviren.mobile.sdk.core.analytics.AnalyticsEventLogger
import com.selviren.mobile.sdk.core.analytics.model.AnalyticsEvent
import com.selviren.mobile.sdk.core.analytics.model.payload.ActivityPayload
import com.selviren.mobile.sdk.core.log.loge
import com.selviren.mobile.sdk.core.log.logd
import com.selviren.mobile.sdk.core.util.platform.IntentUtils
import com.selviren.mobile.sdk.core.util.platform.appHasMultipleTasks
import com.selviren.mobile.sdk.core.util.platform.calledForResult
import com.newrelic.agent.android.background.ApplicationStateMonitor

/**
 * Placeholder activity without UI that receives redirects and, once the intent is verified
 * as sanitized, forwards its data to [KlarnaRedirectLauncherActivity].
 */
internal class KlarnaRedirectReceiverActivity : AppCompatActivity() {

    /**
     * Occurs when the activity is created.
     * Checks the intent, forwards it to the redirect launcher and finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A for-result launch is treated as unexpected: only an error event with the activity
        // payload is logged, and no redirect is forwarded.
        val isForResult = calledForResult()
        if (isForResult) {
            val message =
                "KlarnaRedirectReceiverActivity was started for a result unexpectedly by ${callingActivity?.className}"
            logd(message)
            val event = AnalyticsEvent.errorBuilder(
                logCode = "redirectReceiverCalledForResult",
                message = message
            ).add(ActivityPayload.from(this))
            AnalyticsEventLogger(null, null).logAnalyticEvent(event)
        } else {
            val eventLogger = AnalyticsEventLogger(null, null)
            // The multiple-task warning does not stop processing. The intent is still checked and
            // possibly forwarded afterwards.
            if (appHasMultipleTasks()) {
                val message =
                    "Detected multiple tasks. Sign in with Klarna might not be able to work properly on multiple task app."
                loge(message)
                val event = AnalyticsEvent.errorBuilder("multipleTaskDetected", message)
                eventLogger.logAnalyticEvent(event)
            }
            // Success and failure of this Result are handled separately below, and only one of the
            // two blocks runs.
            val isSanitized = IntentUtils.checkRedirectResultIntentSanitization(intent)

            isSanitized.onSuccess {
                eventLogger.logAnalyticEvent(
                    AnalyticsEvent.infoBuilder(Analytics.Event.REDIRECT_RECEIVER_CALLED.eventName)
                )

                val redirectLauncherActivity =
                    Intent(this, KlarnaRedirectLauncherActivity::class.java).apply {
                        // The action, browsable category and data mirror a browser-style view
                        // intent. Only the data URI is copied from the received intent.
                        action = Intent.ACTION_VIEW
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        data = intent.data
                        // Summing the two distinct flags is equivalent to OR-ing them. An existing
                        // launcher instance is brought to the top, with the activities above it
                        // cleared, and receives this intent through onNewIntent.
                        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }

                startActivity(redirectLauncherActivity)
            }
            isSanitized.onFailure {
                // A failure without a message falls back to a generic text naming the calling
                // class, which may print as null.
                val errorMessage = it.message
                    ?: "KlarnaRedirectReceiverActivity was created but its intent is not sanitized. Source: ${callingActivity?.className}"
                logd(errorMessage)
                val logCode = "redirectReceiverCalledWithUnsanitizedIntent"
                val errorEvent = AnalyticsEvent.errorBuilder(
                    logCode = logCode,
                    message = errorMessage
                ).add(ActivityPayload.from(this))
                eventLogger.logAnalyticEvent(errorEvent)
            }
        }
        // Reached after both branches, so the receiver closes itself whether or not it forwarded
        // the redirect.
        finish()
    }

    override fun onStart() {
        super.onStart()
        // Keeps the application state monitor informed while this activity is visible. onStop
        // sends the matching stop.
        ApplicationStateMonitor.getInstance().activityStarted()
    }

    override fun onStop() {
        super.onStop()
        ApplicationStateMonitor.getInstance().activityStopped()
    }
}
