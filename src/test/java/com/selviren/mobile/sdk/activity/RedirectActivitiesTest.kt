/*
 * Robolectric tests of the redirect receiver activities and KlarnaRedirectLauncherActivity. A
 * receiver checks its VIEW intent, forwards only the URI to the launcher and finishes, and the
 * launcher returns that URI to its starter as RESULT_OK. Each step is checked through the
 * analytics events the activities log, which events() reads back from ShadowLog.
 * KlarnaMobileSDKCommon.application and the ApplicationStateMonitor instance are static, so
 * tearDown resets both after each test.
 */
package com.selviren.mobile.sdk.activity

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import com.newrelic.agent.android.background.ApplicationStateMonitor
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.core.analytics.AnalyticsEventLogger
import com.selviren.mobile.sdk.core.util.platform.IntentUtils
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RedirectActivitiesTest {
    private val redirect = Uri.parse("https://shop.example/return?order=7")
    /**
     * The two receivers that forward, each with the prefix of its event names.
     */
    private val receivers = mapOf(
        KlarnaRedirectReceiverActivity::class.java to "redirectReceiver",
        KlarnaAuthenticationRedirectReceiverActivity::class.java to "authenticationRedirectReceiver"
    )
    /**
     * Adds the return receiver, for the tests that check only logging, results and lifecycle.
     */
    private val all = receivers + (KlarnaReturnReceiverActivity::class.java to "returnReceiver")

    /**
     * The token extra lets tests check that extras are not passed on.
     */
    private fun view(uri: Uri? = redirect) = Intent(Intent.ACTION_VIEW, uri).putExtra("token", "secret")

    /**
     * Keeps the first word of each message, the event name, then clears the log so the next call
     * sees only newer events.
     */
    private fun events() = ShadowLog.getLogsForTag(AnalyticsEventLogger.TAG).map { it.msg.substringBefore(' ') }
        .also { ShadowLog.clear() }

    private fun <T : Activity> start(cls: Class<T>, intent: Intent, caller: String? = null): T {
        val controller = Robolectric.buildActivity(cls, intent)
        // The calling activity is set before setup runs onCreate, so the receiver sees that it was
        // started for a result.
        caller?.let { shadowOf(controller.get()).setCallingActivity(ComponentName("com.other.example", it)) }
        return controller.setup().get()
    }

    @After
    fun tearDown() {
        KlarnaMobileSDKCommon.application = null
        ApplicationStateMonitor.setInstance(null)
    }

    @Test
    fun redirectReceiversForwardOnlyTheUriToTheLauncher() {
        receivers.forEach { (cls, code) ->
            val receiver = start(cls, view())
            val forwarded = shadowOf(receiver).nextStartedActivity
            assertEquals(KlarnaRedirectLauncherActivity::class.java.name, forwarded.component?.className)
            assertEquals(redirect, forwarded.data)
            // The token extra was dropped: only the URI and the flags reach the launcher.
            assertNull(forwarded.extras)
            val flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Exactly these two flags: an existing launcher on top is reused and any activity
            // above it is cleared.
            assertEquals(flags, forwarded.flags)
            assertEquals(listOf("${code}Called"), events())
            assertTrue(receiver.isFinishing)
        }
    }

    @Test
    fun launcherHandsTheRedirectBackToItsStarter() {
        val handedBack = { a: Activity ->
            a.isFinishing && shadowOf(a).resultCode == Activity.RESULT_OK && shadowOf(a).resultIntent?.data == redirect
        }
        assertTrue(handedBack(start(KlarnaRedirectLauncherActivity::class.java, Intent(Intent.ACTION_VIEW, redirect))))
        // Started without a redirect, it waits for one
        val waiting = Robolectric.buildActivity(KlarnaRedirectLauncherActivity::class.java).setup()
        assertFalse(waiting.get().isFinishing)
        // The redirect delivered through onNewIntent is handed back, and the launcher finishes.
        assertTrue(handedBack(waiting.newIntent(Intent(Intent.ACTION_VIEW, redirect)).get()))
    }

    @Test
    fun returnUrlStartsTheReturnReceiverWhichLogsAndFinishes() {
        val returnUrl = "klarna-mobile-sdk-return://com.alnolix"
        // The return URL is the same before and after an application is set.
        assertEquals(returnUrl, KlarnaReturnReceiverActivity.getReturnUrl())
        KlarnaMobileSDKCommon.application = RuntimeEnvironment.getApplication()
        assertEquals(returnUrl, KlarnaReturnReceiverActivity.getReturnUrl())

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(returnUrl))
        // Resolving through the package manager checks that the manifest routes a VIEW intent with
        // this URL to the return receiver.
        val target = intent.resolveActivity(RuntimeEnvironment.getApplication().packageManager)
        assertEquals(KlarnaReturnReceiverActivity::class.java.name, target.className)

        assertTrue(start(KlarnaReturnReceiverActivity::class.java, intent.setComponent(target)).isFinishing)
        assertEquals(listOf("returnReceiverReceivedIntent"), events())
    }

    @Test
    fun sanitizationAcceptsOnlyPlainViewRedirects() {
        assertTrue(IntentUtils.checkRedirectResultIntentSanitization(view()).isSuccess)
        val files = listOf("content://com.alnolix.files/a", "file:///data/a").map { view(Uri.parse(it)) }
        val grant = view().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        (listOf(null, Intent(Intent.ACTION_SEND, redirect), view(null), grant) + files).forEach {
            // Each case must be refused with a message starting Redirect intent. An accepted
            // intent gives a null message, read as empty, which fails the assertion.
            val message = IntentUtils.checkRedirectResultIntentSanitization(it).exceptionOrNull()?.message
            assertTrue("$it refused", message.orEmpty().startsWith("Redirect intent"))
        }
    }

    @Test
    fun refusedIntentsAreLoggedAsErrorsAndNothingIsStarted() {
        receivers.forEach { (cls, code) ->
            val receiver = start(cls, view(Uri.parse("file:///data/secret")))
            // A refused URI starts nothing and logs only the unsanitized event, yet the receiver
            // still finishes.
            assertNull(shadowOf(receiver).nextStartedActivity)
            assertEquals(listOf("${code}CalledWithUnsanitizedIntent"), events())
            assertTrue(receiver.isFinishing)
        }
        start(KlarnaReturnReceiverActivity::class.java, view(null))
        // The return receiver logs receipt before its check, so one refused intent gives both
        // events.
        assertEquals(listOf("returnReceiverReceivedIntent", "returnReceiverCalledWithUnsanitizedIntent"), events())
    }

    @Test
    fun startedForAResultTheReceiversOnlyLog() {
        all.forEach { (cls, code) ->
            val receiver = start(cls, view(), caller = "com.other.example.Caller")
            assertNull(shadowOf(receiver).nextStartedActivity)
            // Uses last because the return receiver logs its receipt first.
            assertEquals("${code}CalledForResult", events().last())
            assertTrue(receiver.isFinishing)
        }
    }

    @Test
    fun multipleTasksAreReportedAndTheRedirectStillGoesOn() {
        val am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
        // Two app tasks make the receivers detect multiple tasks.
        shadowOf(am).setAppTasks(listOf(ShadowAppTask.newInstance(), ShadowAppTask.newInstance()))
        receivers.forEach { (cls, code) ->
            val receiver = start(cls, view())
            assertEquals(redirect, shadowOf(receiver).nextStartedActivity.data)
            // The task event comes before the called event, and the URI is still forwarded.
            assertEquals(listOf("multipleTaskDetected", "${code}Called"), events())
        }
        start(KlarnaReturnReceiverActivity::class.java, view())
        // The return receiver has its own event name for this case and logs it after its receipt
        // event.
        assertEquals(listOf("returnReceiverReceivedIntent", "returnReceiverMultipleTasksDetected"), events())
    }

    @Test
    fun eachReceiverStopsTheStateMonitorAsOftenAsItStartsIt() {
        val calls = mutableListOf<String>()
        // Puts a monitor that records each call in the static slot; tearDown clears it.
        ApplicationStateMonitor.setInstance(object : ApplicationStateMonitor() {
            override fun activityStarted() { calls += "started" }
            override fun activityStopped() { calls += "stopped" }
        })
        all.keys.forEach {
            Robolectric.buildActivity(it, view()).setup().pause().stop().destroy()
        }
        // Three started-stopped pairs in order: each activity calls the monitor once on start and
        // once on stop, and no activity's calls interleave with another's.
        assertEquals(List(3) { listOf("started", "stopped") }.flatten(), calls)
    }
}
