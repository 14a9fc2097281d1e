package com.brivabex.cardpayments

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alnolix.R
import com.brivabex.cardpayments.api.Environment
import com.brivabex.cardpayments.api.Result
import com.brivabex.cardpayments.api.RevolutPaymentApi
import com.brivabex.cardpayments.cardpayment.CardPaymentActivity
import com.brivabex.cardpayments.cardpayment.PanBinChecker
import com.brivabex.cardpayments.client.data.CardRepository
import com.brivabex.cardpayments.client.factory.CallbackFactory
import com.brivabex.cardpayments.client.mapper.ClientMapper
import com.brivabex.cardpayments.core.api.AddressParams
import com.brivabex.cardpayments.core.api.DeclineReason
import com.brivabex.cardpayments.core.api.FailureReason
import com.brivabex.cardpayments.core.api.UserType
import com.brivabex.cardpayments.core.domain.model.PostcodeField
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.LocalServer
import standin.MerchantApi
import java.time.Year

@RunWith(RobolectricTestRunner::class)
class CardPaymentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val card = "4111111111111111"
    private val expiry = "12/%02d".format((Year.now().value + 2) % 100)

    @Before
    fun start() {
        MerchantApi.start(app.getString(R.string.RevolutLicense))
        RevolutPaymentApi.init(Environment.PRODUCTION, app.getString(R.string.RevolutLicense))
        MerchantApi.addCard(card, "SW1A 1AA", 5000)
    }

    @After
    fun stop() = LocalServer.stopAll()

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun open(orderId: String): Activity {
        val address = AddressParams("1 High St", "", "London", null, "GB", "SW1A 1AA")
        val configuration = RevolutPaymentApi.Configuration.CardPayment("ann@shop.example", address, UserType.CUSTOMER)
        val intent = RevolutPaymentApi.buildCardPaymentIntent(app, orderId, configuration)
        return Robolectric.buildActivity(CardPaymentActivity::class.java, intent).setup().get()
    }

    private fun Activity.views(): List<TextView> {
        val form = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        return (0 until form.childCount).map { form.getChildAt(it) as TextView }
    }

    private fun Activity.field(hint: String) = views().first { it.hint == hint || it.text.toString() == hint }

    private fun Activity.shows(text: String) = views().any { it.text.toString() == text && it.isShown }

    private fun Activity.type(hint: String, text: String) = field(hint).run { requestFocus(); setText(text) }

    private fun Activity.result(): Result? = shadowOf(this).run { RevolutPaymentApi.mapIntentToResult(resultCode, resultIntent) }

    private fun pay(orderId: String, pan: String = card, postcode: String = "SW1A 1AA"): Result? = open(orderId).run {
        type("Card number", pan)
        idleUntil { field("Postcode").isShown }
        type("Expiry MM/YY", expiry)
        type("CVV", "123")
        type("Cardholder name", "Ann Lee")
        type("Postcode", postcode)
        idleUntil { field("Pay").isEnabled }
        field("Pay").performClick()
        idleUntil { isFinishing }
        result()
    }

    @Test
    fun paysAnOrderByCard() {
        val order = MerchantApi.createOrder(1050, "EUR")
        assertEquals(Result.Authorised, pay(order))
        // A paid order is no longer available.
        open(order).run { idleUntil { isFinishing }; assertEquals(Result.Error.OrderNotAvailable, result()) }
    }

    @Test
    fun screenEndsWithTheApisAnswer() {
        assertEquals(Result.Declined(DeclineReason.INSUFFICIENT_FUNDS), pay(MerchantApi.createOrder(9000, "EUR")))
        assertEquals(Result.Failed(FailureReason.INVALID_ADDRESS), pay(MerchantApi.createOrder(100, "EUR"), postcode = "E1 6AN"))
        assertEquals(Result.Declined(DeclineReason.DO_NOT_HONOUR), pay(MerchantApi.createOrder(100, "EUR"), "5555555555554444"))
        open("no-such-order").run { idleUntil { isFinishing }; assertEquals(Result.Error.OrderNotFound, result()) }
    }

    @Test
    fun formShowsFieldErrorsAndTheBinsPostcodeField() = open(MerchantApi.createOrder(1050, "EUR")).run {
        idleUntil { shows("€10.50") }
        type("Card number", "4111111111111112")
        assertEquals("Invalid Card number", field("Card number").error)
        idleUntil { shows("Issuer 411111") && field("Postcode").isShown }
        assertFalse(field("Pay").isEnabled)
        // An error shows only while its field has the focus.
        field("CVV").requestFocus()
        assertNull(field("Card number").error)
        type("Card number", "6011111111111117")
        idleUntil { !field("Postcode").isShown }
        assertEquals("Card not supported", field("Card number").error)
    }

    @Test
    fun binCheckGivesThePostcodeField() {
        val checker = PanBinChecker(CardRepository(RevolutPaymentApi.merchantApi(), ClientMapper(), CallbackFactory()))
        val order = MerchantApi.createOrder(1050, "EUR")
        fun check(orderId: String, pan: String, field: PostcodeField): PostcodeField {
            var given: PostcodeField? = null
            checker.checkBin(orderId, pan, field) { given = it }
            idleUntil { given != null }
            return given!!
        }
        val valid = PostcodeField.Valid("E1 6AN", "Issuer 411111")
        assertEquals(PostcodeField.Valid("E1 6AN", "Issuer 555555"), check(order, "5555 5555 5", valid))
        assertEquals(PostcodeField.Valid("", "Issuer 411111"), check(order, card, PostcodeField.Error))
        assertEquals(PostcodeField.Unsupported, check(order, "6011 1111 1", valid))
        assertEquals(PostcodeField.Error, check(order, "4111 1111", valid))
        assertEquals(PostcodeField.Error, check("no-such-order", card, valid))
    }
}
