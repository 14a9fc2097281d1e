/*
 * Tells the host whether a Revolut Pay order completed or failed.
 */
package com.brivabex.revolutpay.api

interface OrderResultCallback {

    fun onOrderCompleted()

    fun onOrderFailed(e: Throwable)
}
