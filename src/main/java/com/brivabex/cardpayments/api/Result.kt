package com.brivabex.cardpayments.api

import com.brivabex.cardpayments.core.api.DeclineReason
import com.brivabex.cardpayments.core.api.FailureReason
import java.io.Serializable

/**
 * How a card payment ended; the card payment screen hands it back in its result intent.
 */
sealed class Result : Serializable {
    data object Authorised : Result()
    data class Declined(val declineReason: DeclineReason) : Result()
    data class Failed(val failureReason: FailureReason) : Result()

    sealed class Error : Result() {
        data class ApiError(val code: Int, val message: String?) : Error()
        data class GenericError(val message: String?, val stackTrace: String?) : Error()
        data object NetworkError : Error()
        data object OrderNotAvailable : Error()
        data object OrderNotFound : Error()
        data object TimeoutError : Error()
    }
}
