/*
 * Drives the card payment flow under Robolectric. Before each test, MerchantApi and the payment
 * API are started with the same licence resource, and a card is registered. Tests create orders,
 * fill in the card screen field by field and read the Result the screen finishes with. Fields are
 * found by hint or text among the flat children of the screen's root view. Background work is
 * awaited by polling the main looper in idleUntil, and payWith chains those waits in the order the
 * form enables its fields. Other tests call the validators, the result mapper, the amount
 * formatter and parcelling of web view state directly.
 */
package com.brivabex.cardpayments

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alnolix.AlnolixPackage
import com.alnolix.R
import com.brivabex.cardpayments.api.*
import com.brivabex.cardpayments.cardpayment.*
import com.brivabex.cardpayments.cardpayment.currencies.CurrencyAmountFormatter
import com.brivabex.cardpayments.client.mapper.ClientMapper
import com.brivabex.cardpayments.client.models.PaymentStatus
import com.brivabex.cardpayments.core.DefaultResultMapper
import com.brivabex.cardpayments.core.api.*
import com.evtaVio.EvtaVioModule
import com.facebook.react.bridge.*
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Response
import standin.LocalServer
import standin.MerchantApi
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.time.YearMonth

@RunWith(RobolectricTestRunner::class)
class CardPaymentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The number payWith always types, so every order paid through the form uses this card with
     * the postcode it was registered with.
     */
    private val card = "4111111111111111"

    @Before
    fun start() {
        MerchantApi.start(app.getString(R.string.RevolutLicense))
        RevolutPaymentApi.init(Environment.PRODUCTION, app.getString(R.string.RevolutLicense))
        MerchantApi.addCard(card, "SW1A 1AA", 5000)
    }

    @After
    fun stop() = LocalServer.stopAll()

    /**
     * Polls done every 10 ms and idles the main looper between tries, until done returns true or
     * 10 s pass. runCatching turns a throw from done into false, so a check can name a field that
     * isn't shown yet: first throws while nothing matches. The sleep gives background threads time
     * before the looper runs what they posted.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!runCatching(done).getOrDefault(false)) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Gives a two-digit month and the year's last two digits: month 3 gives "03", and a year
     * ending in 07 gives "07", because % 100 drops the century and %02d pads the result.
     */
    private fun mmyy(month: YearMonth) = "%02d/%02d".format(month.monthValue, month.year % 100)

    private fun open(orderId: String): Activity {
        val address = AddressParams("1 High St", "", "London", null, "GB", "SW1A 1AA")
        val configuration = RevolutPaymentApi.Configuration.CardPayment("ann@shop.example", address, UserType.CUSTOMER)
        val intent = RevolutPaymentApi.buildCardPaymentIntent(app, orderId, configuration)
        // setup() runs the activity through create, start and resume, so the screen is live when
        // it is returned.
        return Robolectric.buildActivity(CardPaymentActivity::class.java, intent).setup().get()
    }

    /**
     * Looks only at the direct children of the first view under the content root and casts each
     * one to TextView, so a nested layout or a non-text child makes it throw. It matches on hint
     * or current text, which is how labels such as the amount, the issuer and Pay are found.
     */
    private fun Activity.field(label: String): TextView {
        val form = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        return (0 until form.childCount).map { form.getChildAt(it) as TextView }.first { it.hint == label || it.text.toString() == label }
    }

    /**
     * Focuses the field before setting text, because the form shows a field's error only while
     * that field has focus.
     */
    private fun Activity.type(hint: String, text: String) = field(hint).run { requestFocus(); setText(text) }

    /**
     * Reads the code and intent the activity set, through its shadow, and maps them with the
     * payment API.
     */
    private fun Activity.result() = shadowOf(this).run { RevolutPaymentApi.mapIntentToResult(resultCode, resultIntent) }

    private fun pay(orderId: String, postcode: String = "SW1A 1AA") = open(orderId).payWith(postcode)

    /**
     * Fills the form in the order it opens up. The postcode field appears only some time after the
     * card number is typed, and Pay is enabled only once every field is filled, so each of these
     * steps is awaited. The method returns once the screen is finishing.
     */
    private fun Activity.payWith(postcode: String): Result? {
        type("Card number", card)
        idleUntil { field("Postcode").isShown }
        // An expiry two years ahead stays valid whenever the test runs.
        type("Expiry MM/YY", mmyy(YearMonth.now().plusYears(2)))
        type("CVV", "123")
        type("Cardholder name", "Ann Lee")
        type("Postcode", postcode)
        idleUntil { field("Pay").isEnabled }
        field("Pay").performClick()
        idleUntil { isFinishing }
        return result()
    }

    @Test
    fun paysAnOrderThroughTheModule() {
        // A plain FragmentActivity hosts the React context, so the module can start the card
        // screen for a result from it.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val react = ReactApplicationContext(host).apply { onHostResume(host) }
        val evtaVio = AlnolixPackage().createNativeModules(react).first { it.name == "EvtaVio" } as EvtaVioModule
        val settled = mutableListOf<Any?>()
        // Every resolve and reject is appended, so the list shows each settlement in order.
        val promise = object : Promise {
            override fun resolve(value: Any?) { settled += value }
            override fun reject(code: String, message: String?) { settled += "$code: $message" }
            override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
        }
        val address = JavaOnlyMap.of("city", "London", "countryCode", "GB", "postcode", "SW1A 1AA")
        val order = MerchantApi.createOrder(1050, "EUR")
        evtaVio.payWithRevolutCard(JavaOnlyMap.of("publicID", order, "email", "ann@shop.example", "shippingAddress", address), promise)
        // The module started the screen for a result from the host. Its intent builds the screen,
        // and its request code goes back with the screen's result through the React context.
        val started = shadowOf(host).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(CardPaymentActivity::class.java, started.intent).setup().get()
        screen.payWith("SW1A 1AA")
        react.onActivityResult(host, started.requestCode, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        assertEquals(listOf(JavaOnlyMap.of("SUCCESS", "REVOLUT")), settled)
        // A payment the screen ends otherwise rejects with its branch's message.
        val declined = Intent().putExtra(RevolutPaymentApi.EXTRA_RESULT, Result.Declined(DeclineReason.DO_NOT_HONOUR))
        // The result code is RESULT_OK, yet the Declined result in the extra still makes the
        // promise reject.
        react.onActivityResult(host, 100, Activity.RESULT_OK, declined)
        assertEquals("REVOLUTSDK Error: Payment declined", settled.last())
    }

    @Test
    fun screenEndsWithTheApisAnswer() {
        // The order for 9000 is declined for insufficient funds, while the later orders for 100
        // pass the funds check. The first of those fails only because its postcode differs from
        // the registered one.
        assertEquals(Result.Declined(DeclineReason.INSUFFICIENT_FUNDS), pay(MerchantApi.createOrder(9000, "EUR")))
        assertEquals(Result.Failed(FailureReason.INVALID_ADDRESS), pay(MerchantApi.createOrder(100, "EUR"), "E1 6AN"))
        // An unknown order id ends the screen without any typing.
        open("no-such-order").run { idleUntil { isFinishing }; assertEquals(Result.Error.OrderNotFound, result()) }
        val paid = MerchantApi.createOrder(100, "EUR").also { pay(it) }
        // An order already paid can't be opened again.
        open(paid).run { idleUntil { isFinishing }; assertEquals(Result.Error.OrderNotAvailable, result()) }
    }

    @Test
    fun formShowsFieldErrorsAndTheBinCheckOutcome() = open(MerchantApi.createOrder(1050, "EUR")).run {
        idleUntil { field("€10.50").isShown }
        // Differs from the registered card only in its last digit; the error is set as soon as the
        // text is set.
        type("Card number", "4111111111111112")
        assertEquals("Invalid Card number", field("Card number").error)
        // Even a rejected number gets an issuer label from its first six digits, and the postcode
        // field is shown, yet Pay stays off.
        idleUntil { field("Issuer 411111").isShown && field("Postcode").isShown }
        assertFalse(field("Pay").isEnabled)
        // An error shows only while its field has the focus.
        field("CVV").requestFocus()
        assertNull(field("Card number").error)
        // Too few digits to check the BIN: no postcode field.
        type("Card number", "411111")
        assertFalse(field("Postcode").isShown)
        type("Card number", "6011111111111117")
        // This error appears only after waiting, unlike the invalid-number error, which is set at
        // once.
        idleUntil { field("Card number").error == "Card not supported" }
    }

    @Test
    fun validatesEachField() {
        val check = ValidationMapper()
        // The expiry cases depend on today: the current month passes, next month without the slash
        // passes, last month fails, and month 13 fails.
        val now = YearMonth.now()
        // Each value, and whether it is valid: "!" marks an invalid one.
        val cases = listOf(
            check::validatePan to listOf("4111 1111 1111 1111", "!4111 1111 1111 1112", "!4111 1111 116"),
            check::validateExpiry to listOf(mmyy(now), mmyy(now.plusMonths(1)).replace("/", ""), "!" + mmyy(now.minusMonths(1)), "!13/99"),
            check::validateCvv to listOf("123", "1234", "!12", "!12a"),
            check::validateName to listOf("Ann O'Neil-Lee", "Zoë Ng", "!A", "!Ann 2"),
            check::validatePostcode to listOf("SW1A 1AA", "75001", "!7", "!75001!"),
            check::validateEmail to listOf("ann@shop.example", "!ann@", "!ann shop.example")
        )
        for ((validate, values) in cases) for (value in values) {
            // The unmarked value goes to the validator, which must return true exactly when there
            // was no mark. The value is the message, so a failure names its case.
            assertEquals(value, !value.startsWith("!"), validate(value.removePrefix("!")))
        }
    }

    @Test
    fun mapsStatesAndFailuresToResults() {
        val results = DefaultResultMapper(ApiResultProvider())
        // Parses the same string it puts into PaymentStatus, so each case checks parsing and
        // mapping together.
        fun state(state: String, decline: String? = null, failure: String? = null) =
            results.fromState(results.parseState(state), PaymentStatus(state, decline, failure))
        assertEquals(Result.Authorised, state("capture_started"))
        // The uppercase "DECLINED" maps like a lowercase state, and its decline code picks the
        // reason.
        assertEquals(Result.Declined(DeclineReason.PIN_TRIES_EXCEEDED), state("DECLINED", decline = "pin_try_exceeded"))
        assertEquals(Result.Declined(DeclineReason.UNKNOWN), state("declining"))
        assertEquals(Result.Failed(FailureReason.INVALID_CVV), state("failing", failure = "invalid_cvv"))
        // A failure code the mapper doesn't know becomes UNKNOWN rather than an error.
        assertEquals(Result.Failed(FailureReason.UNKNOWN), state("failed", failure = "stolen_card"))
        assertEquals(Result.Error.GenericError("Unsupported payment state", null), state("refund_started"))
        // A pending state has no outcome yet, so the mapper gives null.
        assertNull(state("pending"))

        val client = ClientMapper()
        assertEquals(
            listOf(Result.Error.TimeoutError, Result.Error.NetworkError, Result.Error.GenericError(null, null)),
            listOf(SocketTimeoutException(), ConnectException(), IllegalStateException()).map { results.fromThrowable(client.toNetworkError(it)) }
        )
        val body = ResponseBody.create(MediaType.get("application/json"), """{"message":"Order is not pending"}""")
        val notPending = client.toPaymentError(Response.error<Any>(409, body))
        // The JSON message of the error response is carried into ApiError with its status code.
        assertEquals(Result.Error.ApiError(409, "Order is not pending"), results.fromThrowable(notPending))
        val other = results.fromThrowable(IllegalArgumentException("boom")) as Result.Error.GenericError
        // Any other throwable keeps its message, and its stack trace text names its class.
        assertTrue(other.message == "boom" && other.stackTrace!!.contains("IllegalArgumentException"))
        // Only the card payment screen's result carries a Result.
        assertNull(RevolutPaymentApi.mapIntentToResult(0, Intent().putExtra("nonce", "n")))
    }

    @Test
    fun formatsAmountsAndKeepsWebViewState() {
        val formatter = CurrencyAmountFormatter()
        val amounts = listOf(1050L to "EUR", 1000L to "EUR", -5L to "USD", 1050L to "JPY")
        // Amounts are in minor units. 1050 EUR gives €10.50, a whole amount drops the decimals, -5
        // USD gives $0.05 without a sign, and JPY, having no minor unit, gives 1050 as ¥1,050.
        assertEquals(listOf("€10.50", "€10", "$0.05", "¥1,050"), amounts.map { (amount, code) -> formatter.format(amount, code) })
        // One state has a null second value, to check that null also survives the parcel.
        for (state in listOf(WebViewState("https://pay.example/3ds", "PaReq=1"), WebViewState("https://pay.example/", null))) {
            val parcel = Parcel.obtain()
            state.writeToParcel(parcel, 0)
            // Writing leaves the position at the end, so the parcel is rewound before reading.
            parcel.setDataPosition(0)
            assertEquals(state, WebViewState.CREATOR.createFromParcel(parcel))
        }
    }
}
