/*
 * Runs the module's Bizum and card payments, then a direct payment through the library, against
 * TpvGateway. The WebView loads nothing under Robolectric, so a lifecycle callback swaps the
 * provider of each WebViewPaymentActivity's WebView for a proxy. That proxy records the postUrl
 * arguments and forwards every call to the real provider. The loop then posts the recorded form
 * itself, feeds the page to the activity's TPVVWebViewClient and follows the chosen link and its
 * redirect back into that client. The callback is unregistered and the servers stopped in finally.
 */
package com.alnolix.example

import android.app.Application
import android.os.Looper
import com.alnolix.R
import com.alnolix.lorlavan.LorlavanModule
import com.facebook.react.bridge.JavaOnlyMap
import com.lorlavan.tpvvinapplibrary.Operation
import com.lorlavan.tpvvinapplibrary.RequestProcessor
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration
import com.lorlavan.tpvvinapplibrary.api.Gateway
import com.lorlavan.tpvvinapplibrary.model.RequestData
import com.lorlavan.tpvvinapplibrary.network.JsonRequester
import com.lorlavan.tpvvinapplibrary.request.PaymentRequest
import com.lorlavan.tpvvinapplibrary.webviewPayment.TPVVWebViewClient
import com.lorlavan.tpvvinapplibrary.webviewPayment.WebViewPaymentActivity
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import standin.LocalServer
import standin.TpvGateway

/**
 * Lorlavan's Bizum and card payments against the payment gateway stand-in. The host plays the system
 * (it starts the payment activity the library asks for) and the WebView's browser: it opens the page
 * the activity posts its signed form to and follows the page's pay or cancel link back into the
 * WebView's client. Then the direct payment, as a caller of the library runs it: the configuration
 * through its setters and the card sent to the gateway, once accepted and once failing the Luhn check.
 */
fun lorlavanExample(host: Host) {
    val app = host.activity.application
    TpvGateway.start(mapOf("YOUR_MERCHANT_FUC" to app.getString(R.string.bizum_license), "123456789" to app.getString(R.string.lorlavan_license)))
    // This holds the arguments of the last postUrl call: the target URL string and the form body
    // bytes. It is reset to null before each payment.
    var post: Array<Any?>? = null
    lateinit var activity: WebViewPaymentActivity
    // The WebView under Robolectric loads nothing: keep what it is asked to post
    val watch = proxy(Application.ActivityLifecycleCallbacks::class.java) { name, args ->
        if (name == "onActivityPostCreated" && args[0] is WebViewPaymentActivity) {
            activity = args[0] as WebViewPaymentActivity
            val type = Class.forName("android.webkit.WebViewProvider")
            val provider = ReflectionHelpers.getField<Any>(activity.webView, "mProvider")
            // The proxy forwards each call by looking up the provider method with the same name
            // and argument count, so the WebView keeps working as before.
            ReflectionHelpers.setField(activity.webView, "mProvider", proxy(type) { n, a ->
                if (n == "postUrl") post = a
                type.methods.first { it.name == n && it.parameterCount == a.size }.invoke(provider, *a)
            })
        }
    }
    // The callback must be registered before the payment starts the activity, or the provider
    // would not be swapped in time.
    app.registerActivityLifecycleCallbacks(watch)
    val lorlavan = host.module<LorlavanModule>("Lorlavan")
    try {
        for ((job, order, link) in listOf(Triple("payWithBizum", "B0001", "pagar"), Triple("payWithCard", "C0002", "pagar"),
            Triple("payWithCard", "C0003", "cancelar"))) {
            val promise = host.promise("Lorlavan.$job ($link on the payment page)")
            post = null
            if (job == "payWithBizum") {
                lorlavan.payWithBizum(JavaOnlyMap.of("orderID", order, "amount", 12.5, "merchantURL", "https://shop.example/notify"), promise)
            } else {
                lorlavan.payWithCard(JavaOnlyMap.of("orderID", order, "amount", 30.0, "func", "123456789", "terminal", "002",
                    "currency", "978", "merchantURL", "https://shop.example/notify"), promise)
            }
            // Created only: showing its window would give the WebView a new provider
            Robolectric.buildActivity(WebViewPaymentActivity::class.java, shadowOf(app).nextStartedActivity).create()
            // The activity posts its form asynchronously, so this loop idles the main looper until
            // the proxy has seen postUrl.
            while (post == null) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            val page = URL(post!![0] as String)
            println("browser posts the signed form to $page")
            // fetch sends the recorded body as a POST, and the reply is the payment page's HTML.
            val html = fetch(page, String(post!![1] as ByteArray)).inputStream.reader().readText()
            val client = shadowOf(activity.webView).webViewClient as TPVVWebViewClient
            client.onPageFinished(activity.webView, page.toString())
            // evaluateJavascript hands back a JSON-encoded value, so the HTML is quoted before it
            // reaches the callback that onPageFinished registered.
            shadowOf(activity.webView).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(html))
            // The link is picked by its id, pagar or cancelar, and resolved against the page, so
            // relative hrefs work.
            val next = URL(page, Regex("id=\"$link\" href=\"([^\"]+)\"").find(html)!!.groupValues[1])
            // Redirects are not followed, so the Location header is read here and resolved against
            // the link's URL.
            val back = URL(next, fetch(next, null).getHeaderField("Location")).toString()
            println("browser is redirected to ${back.substringBefore('?')}")
            // The client sees the address the page returned to, as the WebView would report it.
            client.shouldOverrideUrlLoading(activity.webView, back)
            promise.await()
        }
        // These setters set the shared configuration that the direct payment below reads.
        TPVVConfiguration.setEnvironment("3")
        TPVVConfiguration.setFuc("123456789")
        TPVVConfiguration.setTerminal("002")
        TPVVConfiguration.setCurrency("978")
        TPVVConfiguration.setLicense(app.getString(R.string.lorlavan_license))
        TPVVConfiguration.setOrder("D0004")
        TPVVConfiguration.setAmount(19.99)
        TPVVConfiguration.setOperationType("0")
        for (number in listOf("4111111111111111", "4111111111111112")) {
            val promise = host.promise("Lorlavan direct payment of D0004 with card $number")
            val input = PaymentRequest.PaymentInput(RequestData().apply { cardNumber = number; expiryDate = "2812"; cvv = "123" })
            // Both callbacks cast the output to PaymentRequest.PaymentResult: success resolves
            // with the response's result code and order, failure rejects with the error's code and
            // description.
            RequestProcessor().process(PaymentRequest(Gateway(JsonRequester.getInstance(app))), input,
                object : Operation.OperationCallback<Operation.OperationOutput> {
                    override fun onSuccess(output: Operation.OperationOutput) =
                        (output as PaymentRequest.PaymentResult).response.run { promise.resolve("result code $resultCode for order $order") }
                    override fun onFailure(output: Operation.OperationOutput) =
                        (output as PaymentRequest.PaymentResult).error.run { promise.reject(code, desc) }
                })
            promise.await()
        }
    } finally {
        app.unregisterActivityLifecycleCallbacks(watch)
        LocalServer.stopAll()
    }
}

/**
 * Redirects are turned off so the caller reads Location itself. Writing a body makes
 * HttpURLConnection send a POST; with a null form the request is a GET. The request goes out on
 * first access to the response.
 */
private fun fetch(url: URL, form: String?) = (url.openConnection() as HttpURLConnection).apply {
    instanceFollowRedirects = false
    if (form != null) { doOutput = true; outputStream.write(form.toByteArray()) }
}

/**
 * The proxy answers equals by identity, so unregistering finds the registered callback. Every
 * other call goes to call with its method name and arguments, with an empty array when a method
 * takes none.
 */
private fun <T> proxy(type: Class<T>, call: (String, Array<Any?>) -> Any?): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { p, m, a -> if (m.name == "equals") p === a[0] else call(m.name, a ?: emptyArray()) })
