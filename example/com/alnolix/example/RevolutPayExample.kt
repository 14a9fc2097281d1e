package com.alnolix.example

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.alnolix.R
import com.evtaVio.EvtaVioModule
import com.facebook.react.bridge.JavaOnlyMap
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.LocalServer
import standin.MerchantApi
import java.net.HttpURLConnection
import java.net.URL

/**
 * EvtaVio.payWithRevolutPay against the merchant API stand-in, with the paying app installed and
 * played here: the customer confirms (the app pays the order with the customer's card), then
 * refuses (the app pays nothing). The payment runs on an activity of its own, which pauses while the
 * paying app is in front and resumes when it returns.
 */
fun revolutPayExample(host: Host) {
    MerchantApi.start(host.activity.getString(R.string.RevolutLicense))
    MerchantApi.addCard("4242424242424242", "", 5000)
    shadowOf(host.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.brivabex.revolut" })
    val evtaVio = host.module<EvtaVioModule>("EvtaVio")
    val screen = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    host.context.onHostResume(screen.get())
    for (confirms in listOf(true, false)) {
        val promise = host.promise("EvtaVio.payWithRevolutPay (customer ${if (confirms) "confirms" else "refuses"})")
        evtaVio.payWithRevolutPay(JavaOnlyMap.of("publicID", MerchantApi.createOrder(1250, "GBP"), "email", "ann@shop.example"), promise)
        val started = shadowOf(screen.get()).nextStartedActivity
        println("Paying app ${started.`package`} opens ${started.data}")
        val checkout = started.data!!
        if (confirms) {
            val call = URL("https://${checkout.host!!.replace("checkout", "merchant")}/api/orders/" +
                "${checkout.lastPathSegment}/payments").openConnection() as HttpURLConnection
            call.requestMethod = "POST"
            call.doOutput = true
            call.setRequestProperty("Authorization", "Bearer ${checkout.getQueryParameter("publicKey")}")
            call.outputStream.use { it.write("""{"card":{"pan":"4242424242424242"},"amount":1250}""".toByteArray()) }
            println("Paying app paid the order: ${call.responseCode} ${call.inputStream.reader().readText()}")
        }
        val back = Intent(Intent.ACTION_VIEW, Uri.parse(checkout.getQueryParameter("returnUri")))
        println("Paying app returns to ${screen.get().packageManager.resolveActivity(back, 0)!!.activityInfo.name}")
        screen.pause()
        host.context.onHostPause()
        screen.resume()
        host.context.onHostResume(screen.get())
        promise.await()
    }
    host.context.onHostResume(host.activity)
    LocalServer.stopAll()
}
