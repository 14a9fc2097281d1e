package com.brivabex.cardpayments

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import com.brivabex.cardpayments.api.ApiResultProvider
import com.brivabex.cardpayments.api.Result
import com.brivabex.cardpayments.api.RevolutPaymentApi
import com.brivabex.cardpayments.cardpayment.ValidationMapper
import com.brivabex.cardpayments.cardpayment.WebViewState
import com.brivabex.cardpayments.cardpayment.currencies.CurrencyAmountFormatter
import com.brivabex.cardpayments.client.mapper.ClientMapper
import com.brivabex.cardpayments.client.models.ApiException
import com.brivabex.cardpayments.client.models.PaymentStatus
import com.brivabex.cardpayments.core.DefaultResultMapper
import com.brivabex.cardpayments.core.api.DeclineReason
import com.brivabex.cardpayments.core.api.FailureReason
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.time.YearMonth

@RunWith(RobolectricTestRunner::class)
class CardPaymentRulesTest {

    @Test
    fun validatesEachField() {
        val check = ValidationMapper()
        val month = YearMonth.now()
        assertTrue(check.validatePan("4111 1111 1111 1111"))
        assertFalse(check.validatePan("4111 1111 1111 1112"))
        assertFalse(check.validatePan("4111 1111 116"))
        assertFalse(check.validatePan("4111-1111-1111-1111"))
        assertTrue(check.validateExpiry("%02d/%02d".format(month.monthValue, month.year % 100)))
        assertTrue(check.validateExpiry("%02d%02d".format(month.plusMonths(1).monthValue, month.plusMonths(1).year % 100)))
        assertFalse(check.validateExpiry("%02d/%02d".format(month.minusMonths(1).monthValue, month.minusMonths(1).year % 100)))
        assertFalse(check.validateExpiry("13/99"))
        assertTrue(check.validateCvv("123") && check.validateCvv("1234"))
        assertFalse(check.validateCvv("12") || check.validateCvv("12a"))
        assertTrue(check.validateName("Ann O'Neil-Lee") && check.validateName("Zoë Ng"))
        assertFalse(check.validateName("A") || check.validateName("Ann 2"))
        assertTrue(check.validatePostcode("SW1A 1AA") && check.validatePostcode("75001"))
        assertFalse(check.validatePostcode("7") || check.validatePostcode("75001!"))
        assertTrue(check.validateEmail("ann@shop.example"))
        assertFalse(check.validateEmail("ann@") || check.validateEmail("ann shop.example"))
    }

    @Test
    fun mapsStatesAndFailuresToResults() {
        val results = DefaultResultMapper(ApiResultProvider())
        fun state(state: String, decline: String? = null, failure: String? = null) =
            results.fromState(results.parseState(state), PaymentStatus(state, decline, failure))
        assertEquals(Result.Authorised, state("capture_started"))
        assertEquals(Result.Declined(DeclineReason.PIN_TRIES_EXCEEDED), state("DECLINED", decline = "pin_try_exceeded"))
        assertEquals(Result.Declined(DeclineReason.UNKNOWN), state("declining"))
        assertEquals(Result.Failed(FailureReason.INVALID_CVV), state("failing", failure = "invalid_cvv"))
        assertEquals(Result.Failed(FailureReason.UNKNOWN), state("failed", failure = "stolen_card"))
        assertEquals(Result.Error.GenericError("Unsupported payment state", null), state("refund_started"))
        assertNull(state("pending"))

        val client = ClientMapper()
        assertEquals(Result.Error.TimeoutError, results.fromThrowable(client.toNetworkError(SocketTimeoutException())))
        assertEquals(Result.Error.NetworkError, results.fromThrowable(client.toNetworkError(ConnectException())))
        assertEquals(Result.Error.GenericError(null, null), results.fromThrowable(client.toNetworkError(IllegalStateException())))
        assertEquals(Result.Error.OrderNotFound, results.fromThrowable(ApiException(404, "Order not found")))
        val body = ResponseBody.create(MediaType.get("application/json"), """{"message":"Order is not pending"}""")
        assertEquals(
            Result.Error.ApiError(409, "Order is not pending"),
            results.fromThrowable(client.toPaymentError(Response.error<Any>(409, body)))
        )
        val other = results.fromThrowable(IllegalArgumentException("boom")) as Result.Error.GenericError
        assertEquals("boom", other.message)
        assertTrue(other.stackTrace!!.contains("IllegalArgumentException"))
        // Only the card payment screen's result carries a Result.
        assertNull(RevolutPaymentApi.mapIntentToResult(0, Intent().putExtra("nonce", "n")))
        assertNull(RevolutPaymentApi.mapIntentToResult(Activity.RESULT_OK, null))
    }

    @Test
    fun formatsWholeAndFractionalAmounts() {
        val formatter = CurrencyAmountFormatter()
        assertEquals("€10.50", formatter.format(1050, "EUR"))
        assertEquals("€10", formatter.format(1000, "EUR"))
        assertEquals("$0.05", formatter.format(-5, "USD"))
        assertEquals("¥1,050", formatter.format(1050, "JPY"))
    }

    @Test
    fun webViewStateSurvivesAParcel() {
        for (state in listOf(WebViewState("https://pay.example/3ds", "PaReq=1"), WebViewState("https://pay.example/", null))) {
            val parcel = Parcel.obtain()
            state.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            assertEquals(state, WebViewState.CREATOR.createFromParcel(parcel))
            parcel.recycle()
        }
    }
}
