/*
 * Runs the module's card and wallet payments against PaymentGateway, playing both the system and
 * the customer. The card part first tokenizes two card numbers and keeps a nonce. It then pays
 * with that nonce three times: the challenge confirmed, the challenge cancelled, and a nonce the
 * gateway does not know. Each payment drives ThreeDSActivity and the 3-D Secure screen by hand and
 * hands every activity result back up the chain. The wallet part opens the approval page in the
 * browser, presses Approve or Cancel there, and returns through the deep link. Every step ends at
 * its promise's await, so the jobs run one at a time.
 */
package com.alnolix.example

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.braintreepayments.api.ThreeDSecureActivity
import com.evtaVio.EvtaVioModule
import com.evtaVio.ThreeDSActivity
import com.facebook.react.bridge.JavaOnlyMap
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.PaymentGateway

/**
 * EvtaVio's card and wallet jobs against the payment gateway stand-in. The host plays the system
 * (it starts the activities asked for and hands their results back) and the customer: the 3-D
 * Secure challenge and the browser on the wallet's approval page.
 */
fun braintreeExample(host: Host) {
    // The gateway is stopped in the finally block, so a failed step still frees it.
    val gateway = PaymentGateway("alnolix")
    val evtaVio = host.module<EvtaVioModule>("EvtaVio")
    val token = gateway.clientToken()
    try {
        var nonce = ""
        // nonce changes only when a promise resolves to a map, so it ends as the nonce of the last
        // card that tokenized.
        for (number in listOf("4111 1111 1111 1112", "4111 1111 1111 1111")) {
            val promise = host.promise("EvtaVio.tokenizeCard $number")
            evtaVio.tokenizeCard(JavaOnlyMap.of("name", "Ana Ruiz", "number", number, "expirationMonth", "12",
                "expirarionYear", "2035", "cvv", "123", "clientToken", token), promise)
            (promise.await() as? JavaOnlyMap)?.let { nonce = it.getString("nonce") }
        }
        // The third case has a null button: no challenge screen is driven, and ThreeDSActivity is
        // only waited on until it finishes by itself.
        for ((label, card, button) in listOf(Triple("challenge confirmed", nonce, DialogInterface.BUTTON_POSITIVE),
            Triple("challenge cancelled", nonce, DialogInterface.BUTTON_NEGATIVE), Triple("unknown nonce", "unknown", null))) {
            val promise = host.promise("EvtaVio.payWithCard ($label)")
            val address = JavaOnlyMap.of("givenName", "Ana", "surname", "Ruiz", "streetAddress", "Gran Via 1",
                "locality", "Madrid", "region", "M", "postalCode", "28001", "countryCodeAlpha2", "ES")
            evtaVio.payWithCard(JavaOnlyMap.of("clientToken", token, "threeDSecure", JavaOnlyMap.of("nonce", card, "amount", "10.50",
                "email", "ana@alnolix.example", "billingAddress", address,
                "additionalInformation", JavaOnlyMap.of("shippingAddress", address))), promise)
            // The module asked the host activity for a result, but Robolectric starts nothing, so
            // the recorded intent is built into a real ThreeDSActivity here.
            val started = shadowOf(host.activity).nextStartedActivityForResult
            val threeDS = Robolectric.buildActivity(ThreeDSActivity::class.java, started.intent).setup().get()
            if (button != null) {
                // The challenge activity is started asynchronously, so this polls until
                // ThreeDSActivity has recorded it.
                val challenge = waitFor { shadowOf(threeDS).nextStartedActivityForResult }
                val screen = Robolectric.buildActivity(ThreeDSecureActivity::class.java, challenge.intent).setup().get()
                // Only a dialog that is still showing counts, so a dialog left over from an
                // earlier round is not clicked.
                val dialog = waitFor { (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing } }
                println("3-D Secure challenge: ${shadowOf(dialog).message}")
                dialog.getButton(button).performClick()
                waitFor { screen.isFinishing.takeIf { it } }
                // The challenge screen's result code and intent go back to ThreeDSActivity as if
                // the system delivered them.
                shadowOf(threeDS).receiveResult(challenge.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
            }
            waitFor { threeDS.isFinishing.takeIf { it } }
            // ReactApplicationContext passes this result to its activity event listeners, and the
            // module settles the promise from there.
            host.context.onActivityResult(host.activity, started.requestCode, shadowOf(threeDS).resultCode, shadowOf(threeDS).resultIntent)
            promise.await()
        }

        for ((label, button) in listOf("payWithPaypal" to "Approve", "payWithPaypalVault" to "Approve",
            "payWithPaypalLater" to "Approve", "payWithPaypal" to "Cancel")) {
            val promise = host.promise("EvtaVio.$label ($button on the approval page)")
            val options = JavaOnlyMap.of("clientToken", token, "threeDSecure", JavaOnlyMap.of("amount", "20.00"))
            when (label) {
                "payWithPaypal" -> evtaVio.payWithPaypal(options, promise)
                "payWithPaypalVault" -> evtaVio.payWithPaypalVault(options, promise)
                else -> evtaVio.payWithPaypalLater(options, promise)
            }
            // The wallet opens its approval page with an ACTION_VIEW intent, so other started
            // intents are skipped until one of those appears.
            val page = waitFor { shadowOf(host.activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
            println("browser opens ${page.dataString}")
            val back = PaymentGateway.press(page.dataString, button)
            println("browser returns to $back")
            // The deep link goes in before the resume, which is the order Android uses when a link
            // brings the activity back.
            host.context.onNewIntent(host.activity, Intent(Intent.ACTION_VIEW, Uri.parse(back)))
            host.context.onHostResume(host.activity)
            promise.await()
        }
    } finally {
        gateway.stop()
    }
}

/**
 * Idles the main looper and polls get until it returns non-null. That is up to 1500 tries 20 ms
 * apart, so about 30 seconds plus idle time before it throws.
 */
private fun <T> waitFor(get: () -> T?): T {
    repeat(1500) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        Thread.sleep(20)
    }
    error("timed out")
}
