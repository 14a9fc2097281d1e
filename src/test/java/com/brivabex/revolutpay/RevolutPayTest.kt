package com.brivabex.revolutpay

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import com.brivabex.revolutpay.api.OrderResultCallback
import com.brivabex.revolutpay.api.RevolutPayEnvironment
import com.brivabex.revolutpay.api.getRevolutPay
import com.brivabex.revolutpay.api.params.Customer
import com.brivabex.revolutpayments.RevolutPayments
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

    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val activity = controller.get()
    private var outcome: String? = null

    @Before
    fun start() {
        MerchantApi.start("key")
        MerchantApi.addCard("4111111111111111", "", 5000)
        RevolutPayments.getRevolutPay().init(RevolutPayEnvironment.SANDBOX, Uri.parse("app://revolut"), "key", false,
            Customer("Ann", "ann@mail.example", "", null, "GB"))
    }

    @After
    fun stop() = LocalServer.stopAll()

    private fun open(orderId: String): Intent {
        outcome = null
        RevolutPayments.getRevolutPay().pay(activity, orderId, activity.lifecycle, object : OrderResultCallback {
            override fun onOrderCompleted() { outcome = "completed" }
            override fun onOrderFailed(e: Throwable) { outcome = "failed: ${e.message}" }
        })
        return shadowOf(activity).nextStartedActivity
    }

    /** Pays [orderId], lets the paying app take the checkout, and gives what the callback said on return. */
    private fun pay(orderId: String, app: (Uri) -> Unit = {}): String? {
        app(open(orderId).data!!)
        controller.pause().resume()
        for (i in 1..500) if (outcome == null) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        return outcome
    }

    /** The paying app as the customer confirms: it pays the order with the customer's card. */
    private fun confirm(checkout: Uri) {
        val call = URL("https://sandbox-merchant.brivabex.example/api/orders/${checkout.lastPathSegment}/payments")
            .openConnection() as HttpURLConnection
        call.requestMethod = "POST"
        call.doOutput = true
        call.setRequestProperty("Authorization", "Bearer ${checkout.getQueryParameter("publicKey")}")
        call.outputStream.use { it.write("""{"card":{"pan":"4111111111111111"},"amount":1250}""".toByteArray()) }
        assertEquals(200, call.responseCode)
    }

    @Test
    fun opensPayingAppWhenInstalledElseBrowser() {
        val browser = open("order")
        assertNull(browser.`package`)
        assertEquals(setOf(Intent.CATEGORY_BROWSABLE), browser.categories)
        assertEquals("https://sandbox-checkout.brivabex.example/pay/order?publicKey=key&returnUri=app%3A%2F%2Frevolut" +
            "&requestShipping=false&name=Ann&email=ann%40mail.example&country=GB", browser.dataString)
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.brivabex.revolut" })
        val app = open("order")
        assertEquals("com.brivabex.revolut", app.`package`)
        assertNull(app.categories)
        assertEquals(browser.data, app.data)
    }

    @Test
    fun completesOrderPaidInPayingApp() {
        assertEquals("completed", pay(MerchantApi.createOrder(1250, "GBP"), ::confirm))
    }

    @Test
    fun failsOrderRefusedOrUnknown() {
        assertEquals("failed: Order not completed: PENDING", pay(MerchantApi.createOrder(1250, "GBP")))
        assertEquals("failed: Order not found", pay("unknown"))
    }
}
