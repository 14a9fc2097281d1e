/*
 * Runs every example in one Robolectric test. It builds a FragmentActivity and a
 * ReactApplicationContext on it, makes the modules AlnolixPackage creates, and resumes the host
 * before the first call. Each example takes the shared Host, finds its module by name and waits on
 * PrintingPromise, whose await idles the main looper. The examples run in sequence on the same
 * activity and context.
 */
package com.alnolix.example

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.alnolix.AlnolixPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays the React Native host: an activity, the host context on it, the modules the app's package
 * creates, and JS-like calls to them; prints what each promise gives.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val context = ReactApplicationContext(activity)
        val host = Host(activity, context, AlnolixPackage().createNativeModules(context))
        // Modules that need a current activity get it from this resume.
        context.onHostResume(activity)
        notificationExample(host)
        revolutCardExample(host)
        braintreeExample(host)
        // revolutPayExample moves the host onto an activity of its own and ends by resuming
        // host.activity again, which lorlavanExample relies on.
        revolutPayExample(host)
        lorlavanExample(host)
    }
}

/**
 * module uses first, which throws when no module has the name. The cast is unchecked, so a wrong T
 * shows up only where the module is used.
 */
class Host(val activity: FragmentActivity, val context: ReactApplicationContext, private val modules: List<NativeModule>) {
    @Suppress("UNCHECKED_CAST")
    fun <T : NativeModule> module(name: String): T = modules.first { it.name == name } as T

    fun promise(label: String) = PrintingPromise(label)
}

/** A JS promise that prints how it settles; [await] idles the main looper until it does. */
class PrintingPromise(private val label: String) : Promise {
    /**
     * Both fields are volatile because settle may run on a thread other than the one polling in
     * await.
     */
    @Volatile var settled = false
    @Volatile var result: Any? = null

    override fun resolve(value: Any?) = settle("resolved", value)

    override fun reject(code: String, message: String?) = settle("rejected", "$code: $message")

    override fun reject(code: String, message: String?, throwable: Throwable?) = settle("rejected", "$code: $message")

    private fun settle(how: String, value: Any?) {
        result = value
        settled = true
        println("$label $how: $value")
    }

    /**
     * With the default of 30 seconds, end is now plus 30000 ms. The loop keeps idling the main
     * looper so callbacks posted there can settle the promise, and check throws if it never does.
     */
    fun await(seconds: Int = 30): Any? {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!settled && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        check(settled) { "$label did not settle" }
        return result
    }
}
