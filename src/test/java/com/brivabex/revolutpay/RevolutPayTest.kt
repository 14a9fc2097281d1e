/*
 * Tests payWithRevolutPay on the EvtaVio module. The module starts a checkout as a view intent.
 * pay plays the paying app, optionally confirming the order against the merchant server, then
 * pauses and resumes the host to bring the customer back, and waits for the promise. The promise
 * outcome is kept as one string in outcome, which open clears each time. Whether the checkout
 * targets the paying app or the browser depends on whether its package is installed.
 */
package com.brivabex.revolutpay

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.alnolix.AlnolixPackage
import com.alnolix.R
import com.evtaVio.EvtaVioModule
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.LocalServer
import standin.MerchantApi
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class RevolutPayTest {

    /**
     * JUnit builds a fresh instance for each test, so each test gets its own host, React context
     * and module.
     */
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity = controller.get()
    private val context = ReactApplicationContext(activity)
    private val evtaVio = AlnolixPackage().createNativeModules(context).first { it.name == "EvtaVio" } as EvtaVioModule
    /**
     * Holds the value's text on resolve, or "code: message" on either reject.
     */
    private var outcome: String? = null

    @Before
    fun start() {
        MerchantApi.start(activity.getString(R.string.RevolutLicense))
        MerchantApi.addCard("4242424242424242", "", 5000)
        context.onHostResume(activity)
    }

    @After
    fun stop() = LocalServer.stopAll()

    private fun open(orderId: String): Intent {
        outcome = null
        evtaVio.payWithRevolutPay(JavaOnlyMap.of("publicID", orderId, "email", "ann@mail.example"), object : Promise {
            override fun resolve(value: Any?) { outcome = "$value" }
            override fun reject(code: String, message: String?) = reject(code, message, null)
            override fun reject(code: String, message: String?, throwable: Throwable?) { outcome = "$code: $message" }
        })
        // The module starts the checkout from the host, so the intent is read from the host's
        // started activities.
        return shadowOf(activity).nextStartedActivity
    }

    /** Pays [orderId], lets the paying app take the checkout, and gives how the promise settled on return. */
    private fun pay(orderId: String, app: (Uri) -> Unit = {}): String? {
        val checkout = open(orderId).data!!
        app(checkout)
        // The checkout's returnUri must resolve to the host activity, or coming back couldn't
        // reopen it.
        val back = Intent(Intent.ACTION_VIEW, Uri.parse(checkout.getQueryParameter("returnUri")))
        assertEquals(activity.javaClass.name, activity.packageManager.resolveActivity(back, 0)!!.activityInfo.name)
        // Pausing and resuming the host is what makes the promise settle after the return. The
        // loop waits up to about 5 s and returns null if nothing settled.
        controller.pause().resume()
        for (i in 1..500) if (outcome == null) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        return outcome
    }

    /** The paying app as the customer confirms: it pays the order with the customer's card. */
    private fun confirm(checkout: Uri) {
        // The merchant host is the checkout host with "checkout" replaced by "merchant", and the
        // order id is the checkout URI's last path segment.
        val call = URL("https://${checkout.host!!.replace("checkout", "merchant")}/api/orders/" +
            "${checkout.lastPathSegment}/payments").openConnection() as HttpURLConnection
        call.requestMethod = "POST"
        call.doOutput = true
        call.setRequestProperty("Authorization", "Bearer ${checkout.getQueryParameter("publicKey")}")
        // The amount matches the 1250 order the confirming test creates, and the card is the one
        // added in start.
        call.outputStream.use { it.write("""{"card":{"pan":"4242424242424242"},"amount":1250}""".toByteArray()) }
        assertEquals(200, call.responseCode)
    }

    @Test
    fun payWithRevolutPayResolvesWhenPayingAppConfirms() {
        assertEquals("order_completed", pay(MerchantApi.createOrder(1250, "GBP"), ::confirm))
    }

    @Test
    fun opensPayingAppWhenInstalledElseBrowser() {
        val browser = open("order")
        assertNull(browser.`package`)
        assertEquals(setOf(Intent.CATEGORY_BROWSABLE), browser.categories)
        // Without the paying app the intent goes to the browser. The licence is URI-encoded into
        // the query along with returnUri, requestShipping and email.
        assertEquals("https://checkout.brivabex.example/pay/order?publicKey=${Uri.encode(activity.getString(R.string.RevolutLicense))}" +
            "&returnUri=app%3A%2F%2Frevolut&requestShipping=false&email=ann%40mail.example", browser.dataString)
        // Once the package is installed, the intent targets it with no category, and the checkout
        // URI is unchanged.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.brivabex.revolut" })
        val app = open("order")
        assertEquals("com.brivabex.revolut", app.`package`)
        assertNull(app.categories)
        assertEquals(browser.data, app.data)
    }

    @Test
    fun rejectsOrderRefusedOrUnknown() {
        // An order nobody paid is still PENDING when the customer returns, so the promise rejects.
        assertEquals("PAYMENT_ERROR: Order not completed: PENDING", pay(MerchantApi.createOrder(1250, "GBP")))
        assertEquals("PAYMENT_ERROR: Order not found", pay("unknown"))
    }
}
