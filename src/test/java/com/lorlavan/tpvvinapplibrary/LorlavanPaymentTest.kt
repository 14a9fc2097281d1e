/*
 * Robolectric tests that run payments through LorlavanModule, taken from AlnolixPackage, and
 * through the TPVV library's own entry points. They pay against TpvGateway, which is started with
 * a map of merchant codes to licences. A payment starts WebViewPaymentActivity, and the init hook
 * swaps its WebView's provider for a proxy that records the postUrl call. browse then sends that
 * form over HTTP itself, hands the HTML to TPVVWebViewClient and passes one link's redirect to
 * shouldOverrideUrlLoading. Outcomes are kept as strings, in order, through a recording Promise or
 * callbacks. JsonRequester, RequestQueueHolder and TPVVConfiguration are static, so start clears
 * the singletons before each test.
 */
package com.lorlavan.tpvvinapplibrary

import android.app.Application
import android.os.Looper
import com.alnolix.AlnolixPackage
import com.alnolix.R
import com.alnolix.lorlavan.BizumResult
import com.alnolix.lorlavan.LorlavanModule
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.lorlavan.tpvvinapplibrary.api.ApiCall
import com.lorlavan.tpvvinapplibrary.api.Gateway
import com.lorlavan.tpvvinapplibrary.model.RequestData
import com.lorlavan.tpvvinapplibrary.network.JsonRequester
import com.lorlavan.tpvvinapplibrary.request.PaymentRequest
import com.lorlavan.tpvvinapplibrary.request.RequestQueueHolder
import com.lorlavan.tpvvinapplibrary.response.GenericResponse
import com.lorlavan.tpvvinapplibrary.webviewPayment.TPVVWebViewClient
import com.lorlavan.tpvvinapplibrary.webviewPayment.WebViewPaymentActivity
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import standin.LocalServer
import standin.TpvGateway

@RunWith(RobolectricTestRunner::class)
class LorlavanPaymentTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Looks the module up by name in the list the package creates; first throws if no module is
     * named Lorlavan.
     */
    private val lorlavan = AlnolixPackage().createNativeModules(ReactApplicationContext(app)).first { it.name == "Lorlavan" } as LorlavanModule
    /**
     * Each settle of promise appends one line, so comparing the whole list also catches a second
     * settle or a missing one.
     */
    private val settled = mutableListOf<String>()
    private val promise = object : Promise {
        // A resolved value must be a JavaOnlyMap with a type key; any other value throws
        // ClassCastException inside the module's call.
        override fun resolve(value: Any?) { settled += "resolve " + (value as JavaOnlyMap).get("type") }
        override fun reject(code: String, message: String?) { settled += "reject $code $message" }
        override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
    }
    /**
     * Its func 123456789 is a key of licences, so TpvGateway holds the licence paired with this
     * merchant code.
     */
    private val card = JavaOnlyMap.of("orderID", "C0002", "amount", 30.0, "func", "123456789", "terminal", "002", "currency", "978", "merchantURL", "https://shop.example/n")
    private val bizum = JavaOnlyMap.of("orderID", "B0001", "amount", 12.5, "merchantURL", "https://shop.example/n")
    /**
     * Maps each merchant code to a licence read from the library's string resources; the signature
     * test restarts the gateway with a different entry for YOUR_MERCHANT_FUC.
     */
    private val licences = mapOf("YOUR_MERCHANT_FUC" to app.getString(R.string.bizum_license), "123456789" to app.getString(R.string.lorlavan_license))

    @Before fun start() {
        // Cleared so that each test builds a new requester and queue on its own application, not
        // on one left by an earlier test.
        JsonRequester.instance = null
        RequestQueueHolder.instance = null
        TpvGateway.start(licences)
    }

    @After fun stop() {
        RequestQueueHolder.instance.queue.stop()
        LocalServer.stopAll()
    }

    /**
     * Polls done for up to 20 seconds. Each round runs the main looper's pending tasks, so
     * callbacks posted to the main thread happen, then sleeps 10 ms so background threads can
     * progress. check throws IllegalStateException on timeout.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Holds the arguments of the last postUrl call on the payment WebView, the URL and the form
     * body bytes; null until the activity posts.
     */
    private var post: Array<Any?>? = null
    /**
     * Set by the lifecycle hook while a payment activity is created, so browse can read it right
     * after create().
     */
    private lateinit var activity: WebViewPaymentActivity

    /** Keeps what the payment activity's WebView is asked to post. */
    init { app.registerActivityLifecycleCallbacks(proxy(Application.ActivityLifecycleCallbacks::class.java) { name, args ->
        if (name == "onActivityPostCreated") {
            // Every activity created in these tests is taken as WebViewPaymentActivity; any other
            // kind would throw ClassCastException here.
            activity = args[0] as WebViewPaymentActivity
            // WebViewProvider is not in the public SDK, so it is loaded by name.
            val type = Class.forName("android.webkit.WebViewProvider")
            // The provider the WebView was built with, kept so the proxy can pass each call on.
            val provider = ReflectionHelpers.getField<Any>(activity.webView, "mProvider")
            ReflectionHelpers.setField(activity.webView, "mProvider", proxy(type) { n, a ->
                if (n == "postUrl") post = a
                // Each call, postUrl included, still reaches the saved provider, which is picked
                // by method name and argument count.
                type.methods.first { it.name == n && it.parameterCount == a.size }.invoke(provider, *a)
            })
        }
    }) }

    /** Plays the WebView's browser: opens the page the activity posts its form to and follows its link with that id. */
    private fun browse(pay: () -> Unit, link: String?, form: (String) -> String = { it }): WebViewPaymentActivity {
        // Cleared so the await below waits for this payment's post, not one left by an earlier
        // browse.
        post = null
        // Robolectric only records the activity that pay starts, and the next line creates it from
        // that recorded intent.
        pay()
        // Created only: showing the window would give the WebView a new provider
        Robolectric.buildActivity(WebViewPaymentActivity::class.java, shadowOf(app).nextStartedActivity).create()
        // Waits until the page is posted or the activity finishes without posting; activity is
        // already set during create().
        await { post != null || activity.isFinishing }
        if (link == null) return activity
        val page = URL(post!![0] as String)
        // Posts the recorded body, after form may rewrite it, to the recorded URL and reads the
        // returned page as text.
        val html = fetch(page, form(String(post!![1] as ByteArray))).inputStream.reader().readText()
        val client = shadowOf(activity.webView).webViewClient as TPVVWebViewClient
        // onPageFinished comes first because the client is expected to call evaluateJavascript
        // there. The next line answers that call with the HTML quoted as a JS string, the form
        // evaluateJavascript returns.
        client.onPageFinished(activity.webView, page.toString())
        shadowOf(activity.webView).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(html))
        // Matches an anchor whose id is link with its href right after it; no match, as with none,
        // follows nothing.
        Regex("id=\"$link\" href=\"([^\"]+)\"").find(html)?.let {
            val next = URL(page, it.groupValues[1])
            // Requests the link without following redirects and gives its Location, resolved
            // against the link URL, to the client as the next page to load.
            client.shouldOverrideUrlLoading(activity.webView, URL(next, fetch(next, null).getHeaderField("Location")).toString())
        }
        return activity
    }

    /**
     * Redirects stay off so callers can read Location; setting doOutput and writing the form makes
     * the request a POST.
     */
    private fun fetch(url: URL, form: String?) = (url.openConnection() as HttpURLConnection).apply {
        instanceFollowRedirects = false
        if (form != null) { doOutput = true; outputStream.write(form.toByteArray()) }
    }

    /**
     * Sends every interface method to call by name; Proxy passes null for a method without
     * arguments, and that becomes an empty array here.
     */
    private fun <T> proxy(type: Class<T>, call: (String, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a -> call(m.name, a ?: emptyArray()) })

    /**
     * Reads the parameters of the last request TpvGateway received: a signed request carries them
     * inside datos next to firma, an unsigned one under parametros.
     */
    private fun lastParameters() = TpvGateway.lastInput.let {
        if (it.has("firma")) JSONObject(it["datos"].asString).getJSONObject("parametros") else JSONObject(it["parametros"].asString)
    }

    @Test fun payWithBizumResolvesWhenThePageIsPaid() {
        // The pagar link redirects to an address the client treats as paid, so the activity
        // finishes and the promise resolves once with type BIZUM.
        assertTrue(browse({ lorlavan.payWithBizum(bizum, promise) }, "pagar").isFinishing)
        assertEquals(listOf("resolve BIZUM"), settled)
    }

    @Test fun payWithCardRejectsAsCancelledWhenThePageIsCancelled() {
        browse({ lorlavan.payWithCard(card, promise) }, "cancelar")
        assertEquals(listOf("reject USER_CANCELLATION Cancel"), settled)
        assertEquals("T false 30", lastParameters().run { "${get("paymentMethods")} ${get("directPayment")} ${get("amount")}" })
    }

    @Test fun signatureRejectionDataErrorAndCancellationCodesEndAsKO() {
        // YOUR_MERCHANT_FUC now maps to a licence other than the one in the resources, so
        // payWithBizum gives ERROR_FIRMA, the first expected line.
        TpvGateway.start(licences + ("YOUR_MERCHANT_FUC" to "OTHER_LICENCE"))
        browse({ lorlavan.payWithBizum(bizum, promise) }, null)
        // Turning firma= into firma=x breaks the posted signature, and the page answers with the
        // data error, the second line. The back press after it adds no line of its own.
        browse({ lorlavan.payWithCard(card, promise) }, "none") { it.replace("firma=", "firma=x") }.onBackPressed()
        TPVVConfiguration.setEnvironment(StringBuilder("3").toString())
        // The library's own entry point, with BizumResult as listener, gives the third line,
        // ERROR_FIRMA.
        browse({ TPVV.doWebViewPayment(app, "E0004", 1.0, "0", null, "", "{\"DS_MERCHANT_DIRECTPAYMENT\":\"True\"}", BizumResult(promise)) }, null)
        // The value True in the extras reaches the gateway as the string true.
        assertEquals("true", lastParameters()["directPayment"])
        // A KO response with code 9673 is reported as a user cancellation, the fourth line.
        BizumResult(promise).paymentResultKO(ErrorResponse("KO", "9673"))
        assertEquals(listOf("reject BIZUM Error ERROR_FIRMA", "reject BIZUM Error Error en datos enviados. Contacte con su comercio.",
            "reject BIZUM Error ERROR_FIRMA", "reject USER_CANCELLATION Cancel"), settled)
    }

    @Test fun directPaymentThroughRequestProcessor() {
        TPVVConfiguration.setEnvironment("3")
        TPVVConfiguration.setFuc("123456789")
        TPVVConfiguration.setLicense(app.getString(R.string.lorlavan_license))
        TPVVConfiguration.setOrder("D0003")
        TPVVConfiguration.setAmount(25.75)
        TPVVConfiguration.setOperationType("0")
        val results = mutableListOf<String>()
        // Three rounds: a card that succeeds with 00, a card that fails with 78 and 180, and the
        // first card again with DS_MERCHANT_DIRECTPAYMENT FALSE in the extras.
        for ((number, extras) in listOf("4111111111111111" to null, "4111111111111112" to null, "4111111111111111" to "{\"DS_MERCHANT_DIRECTPAYMENT\":\"FALSE\"}")) {
            // extraParams is static configuration, so each round sets it, null included, before
            // processing.
            TPVVConfiguration.extraParams = extras
            // The count is taken before the call so the await waits only for this round's
            // callback.
            val count = results.size
            RequestProcessor().process(PaymentRequest(Gateway(JsonRequester.getInstance(app))), PaymentRequest.PaymentInput(RequestData().apply { cardNumber = number }),
                object : Operation.OperationCallback<Operation.OperationOutput> {
                    override fun onSuccess(r: Operation.OperationOutput) { results += "ok " + (r as PaymentRequest.PaymentResult).response.resultCode }
                    override fun onFailure(r: Operation.OperationOutput) { results += (r as PaymentRequest.PaymentResult).error.run { "ko $code $desc" } }
                })
            await { results.size > count }
            // Read after the callback, when the gateway has seen this round's request;
            // directPayment is true unless the extras say FALSE.
            results += lastParameters().run { "${get("directPayment")} ${get("order")} ${get("amount")} ${get("operationType")}" }
        }
        assertEquals(listOf("ok 00", "true D0003 25.75 0", "ko 78 180", "true D0003 25.75 0", "ko 1 ERROR_FIRMA", "false D0003 25.75 0"), results)
    }

    @Test fun networkFailuresAre5550WithTheirKind() {
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        // Answers each request with the status named by its path and a one-byte body x, which is
        // not JSON.
        server.createContext("/") { it.sendResponseHeaders(it.requestURI.path.drop(1).toInt(), 1); it.responseBody.write('x'.code); it.close() }
        server.start()
        val errors = mutableListOf<String>()
        val callback = object : ApiCall.ResponseCallback<GenericResponse, ErrorResponse> {
            override fun onSuccess(response: GenericResponse) { errors += "ok" }
            override fun onError(error: ErrorResponse) { errors += "${error.code} ${error.desc}" }
        }
        // Five requests: paths 401, 500 and 200 on the local server, port 1 on localhost, and an
        // empty URL.
        for (url in listOf("401", "500", "200").map { "http://localhost:${server.address.port}/$it" } + "http://localhost:1/" + "") {
            JsonRequester.getInstance(app).execute(url, JSONObject(), callback)
        }
        await { errors.size == 5 }
        server.stop(0)
        // All five fail with code 5550 and differ only in desc, one of them empty; they are sorted
        // because the requests finish in any order.
        assertEquals(listOf("5550 ", "5550 AUTH_FAILURE_ERROR", "5550 PARSE_ERROR", "5550 SERVER_ERROR", "5550 TIME_OUT"), errors.sorted())
    }
}
