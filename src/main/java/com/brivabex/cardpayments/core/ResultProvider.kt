/*
 * Builds the RESULT values, with one method per outcome. apiError mirrors ApiException's code and
 * message, and serverError mirrors ErrorException's code and description.
 */
package com.brivabex.cardpayments.core

import com.brivabex.cardpayments.core.api.DeclineReason
import com.brivabex.cardpayments.core.api.FailureReason

/**
 * Builds the caller's own result type for each outcome DefaultResultMapper tells apart.
 */
internal interface ResultProvider<RESULT : Any> {
    val result: RESULT
    fun success(): RESULT
    fun declined(declineReason: DeclineReason): RESULT
    fun failed(failureReason: FailureReason): RESULT
    fun apiError(errorCode: Int, errorMessage: String?): RESULT
    fun serverError(code: Int, description: String?): RESULT
    fun unknownError(): RESULT
    fun error(message: String?, stackTrace: String?): RESULT
}
