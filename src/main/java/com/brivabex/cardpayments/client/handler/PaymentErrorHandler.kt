/*
 * Callback that receives the throwable of a failed call.
 */
package com.brivabex.cardpayments.client.handler

internal interface PaymentErrorHandler {
    fun handleError(throwable: Throwable)
}
