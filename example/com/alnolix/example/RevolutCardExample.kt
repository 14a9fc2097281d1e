/*
 * Pays two orders through payWithRevolutCard by typing a card into CardPaymentActivity, which is
 * built by hand from the intent the module started for result. The form's children are read as
 * TextViews in the order the activity adds them. Typing waits for the postcode field to appear and
 * for Pay to be enabled. The screen's result then goes back through the host context to the
 * module, and the example awaits the promise.
 */
package com.alnolix.example

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.alnolix.R
import com.brivabex.cardpayments.cardpayment.CardPaymentActivity
import com.evtaVio.EvtaVioModule
import com.facebook.react.bridge.JavaOnlyMap
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.LocalServer
import standin.MerchantApi
import java.time.Year

/**
 * EvtaVio.payWithRevolutCard against the merchant API stand-in: the customer types a card into the
 * card payment screen and pays an order the card can pay, then one it cannot.
 */
fun revolutCardExample(host: Host) {
    MerchantApi.start(host.activity.getString(R.string.RevolutLicense))
    // The two order amounts, 1050 and 9000, fall on either side of the 5000 given here.
    MerchantApi.addCard("4111111111111111", "SW1A 1AA", 5000)
    val evtaVio = host.module<EvtaVioModule>("EvtaVio")
    for (amount in listOf(1050L, 9000L)) {
        val promise = host.promise("EvtaVio.payWithRevolutCard (order of $amount cents)")
        val address = JavaOnlyMap.of("streetLine1", "1 High St", "city", "London", "countryCode", "GB", "postcode", "SW1A 1AA")
        evtaVio.payWithRevolutCard(
            JavaOnlyMap.of("publicID", MerchantApi.createOrder(amount, "EUR"), "email", "ann@shop.example", "shippingAddress", address),
            promise
        )
        val started = shadowOf(host.activity).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(CardPaymentActivity::class.java, started.intent).setup().get()
        val form = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // Every child is an EditText, a Button or a plain TextView, so the cast holds. Index 0 is
        // the amount and index 2 is the issuer.
        val views = (0 until form.childCount).map { form.getChildAt(it) as TextView }
        fun idleUntil(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 30_000
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
        // Focus comes first so the text watcher sees the field as focused and reports its error if
        // the input is invalid.
        fun type(hint: String, text: String) = views.first { it.hint == hint }.run { requestFocus(); setText(text) }
        type("Card number", "4111 1111 1111 1111")
        // Postcode stays hidden until the BIN answer marks it valid, so the rest of the form waits
        // for that.
        idleUntil { views.first { it.hint == "Postcode" }.isShown }
        // Month 12 of the year two ahead; %02d keeps a leading zero, so a year ending in 98 gives
        // 12/00.
        type("Expiry MM/YY", "12/%02d".format((Year.now().value + 2) % 100))
        type("CVV", "123")
        type("Cardholder name", "Ann Lee")
        type("Postcode", "SW1A 1AA")
        println("Card payment screen shows ${views[0].text}, issuer ${views[2].text}")
        val pay = views.last()
        idleUntil { pay.isEnabled }
        pay.performClick()
        idleUntil { screen.isFinishing }
        // The module learns the outcome only from this result, passed on by the context.
        host.context.onActivityResult(host.activity, started.requestCode, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        promise.await()
    }
    LocalServer.stopAll()
}
