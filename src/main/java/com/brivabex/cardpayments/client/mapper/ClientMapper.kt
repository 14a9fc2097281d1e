/*
 * Turns the merchant API's raw answers into models. An order's JSON becomes OrderDetails, and an
 * error answer becomes ApiException. A call that got no answer becomes ErrorException with one of
 * the codes below. CardRepository hands the two error methods to CallbackFactory.
 */
package com.brivabex.cardpayments.client.mapper

import com.brivabex.cardpayments.client.models.ApiException
import com.brivabex.cardpayments.client.models.ErrorException
import com.brivabex.cardpayments.client.models.OrderDetails
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import retrofit2.Response
import java.io.IOException
import java.net.SocketTimeoutException

internal class ClientMapper {

    /**
     * Codes that ErrorException carries for calls that got no answer.
     */
    companion object {
        const val TIMEOUT_ERROR = 1003
        const val NETWORK_ERROR = 1004
        const val UNKNOWN_ERROR = 1005
    }

    /** The API's order: {id, state, order_amount: {value, currency}}. */
    fun toOrderDetails(body: JsonObject): OrderDetails {
        // A missing key or object throws here instead of yielding a default.
        val amount = body.getAsJsonObject("order_amount")
        return OrderDetails(
            publicId = body["id"].asString,
            amount = amount["value"].asLong,
            currency = amount["currency"].asString,
            state = body["state"].asString
        )
    }

    /** An error answer keeps its status and the message of its JSON body, else the status text. */
    fun toPaymentError(response: Response<*>): Throwable {
        // Any failure yields null, and then the status text is used. Such failures include a
        // missing or non-JSON body and a missing message. For example, a 422 whose body is
        // {"message":"Declined"} gives ApiException(422, "Declined").
        val message = runCatching {
            JsonParser.parseString(response.errorBody()!!.string()).asJsonObject["message"].asString
        }.getOrNull()
        return ApiException(errorCode = response.code(), errorMessage = message ?: response.message())
    }

    fun toNetworkError(throwable: Throwable): Throwable {
        // SocketTimeoutException is checked first because it is itself an IOException.
        val code = when (throwable) {
            is SocketTimeoutException -> TIMEOUT_ERROR
            is IOException -> NETWORK_ERROR
            else -> UNKNOWN_ERROR
        }
        return ErrorException(code = code, description = throwable.message)
    }
}
