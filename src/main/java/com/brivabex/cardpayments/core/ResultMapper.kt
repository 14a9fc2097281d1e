/*
 * Maps payment outcomes into a caller-chosen RESULT type. The input is either a thrown error, or a
 * parsed PaymentState together with its PaymentStatus, in which case fromState may give null.
 */
package com.brivabex.cardpayments.core

import com.brivabex.cardpayments.client.models.PaymentStatus
import com.brivabex.cardpayments.core.api.DeclineReason
import com.brivabex.cardpayments.core.api.FailureReason

internal interface ResultMapper<RESULT : Any> {
    val result: RESULT
    fun fromThrowable(throwable: Throwable): RESULT
    fun fromState(state: PaymentState, paymentStatus: PaymentStatus): RESULT?
    fun parseState(state: String): PaymentState
    fun parseDeclineReason(declineReason: String?): DeclineReason?
    fun parseFailureReason(failureReason: String?): FailureReason?
}
