package com.brivabex.cardpayments.api

import com.brivabex.cardpayments.client.mapper.ClientMapper
import com.brivabex.cardpayments.core.ResultProvider
import com.brivabex.cardpayments.core.api.DeclineReason
import com.brivabex.cardpayments.core.api.FailureReason

internal class ApiResultProvider : ResultProvider<Result> {

    // A payment whose state tells no outcome (still pending, or unknown) ends as an error.
    override val result: Result = Result.Error.GenericError("Payment not completed", null)

    override fun success(): Result = Result.Authorised

    override fun declined(declineReason: DeclineReason): Result = Result.Declined(declineReason)

    override fun failed(failureReason: FailureReason): Result = Result.Failed(failureReason)

    // The API answers 404 for an order it does not know.
    override fun apiError(errorCode: Int, errorMessage: String?): Result =
        if (errorCode == 404) Result.Error.OrderNotFound else Result.Error.ApiError(errorCode, errorMessage)

    // Error codes other than the unknown one come from ClientMapper.toNetworkError: no answer came.
    override fun serverError(code: Int, description: String?): Result =
        if (code == ClientMapper.TIMEOUT_ERROR) Result.Error.TimeoutError else Result.Error.NetworkError

    override fun unknownError(): Result = Result.Error.GenericError(null, null)

    override fun error(message: String?, stackTrace: String?): Result = Result.Error.GenericError(message, stackTrace)
}
