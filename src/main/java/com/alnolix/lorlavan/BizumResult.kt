/*
 * Turns the payment library's callbacks into the outcome of one React Native promise. Success
 * resolves a map whose type is BIZUM, and failure rejects the promise.
 */
package com.alnolix.lorlavan

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.lorlavan.tpvvinapplibrary.ErrorResponse
import com.lorlavan.tpvvinapplibrary.IPaymentResult
import com.lorlavan.tpvvinapplibrary.ResultResponse

class BizumResult(promise: Promise) : IPaymentResult {
    private val mPromise: Promise

    override fun paymentResultOK(result: ResultResponse) {
        println("----RESULT OK --------")
        val response: WritableMap = Arguments.createMap()
        response.putString("type", "BIZUM")
        mPromise.resolve(response)
    }

    /**
     * A null error also takes the first branch and rejects with code BIZUM Error and a null
     * message. Only the two listed desc values become USER_CANCELLATION.
     */
    override fun paymentResultKO(error: ErrorResponse?) {
        println("------RESULT KO ---------")
        if (error?.desc != "9673" && error?.desc != "9915") {
            mPromise.reject("BIZUM Error", error?.desc)
        } else {
            mPromise.reject("USER_CANCELLATION", "Cancel")
        }
    }

    init {
        mPromise = promise
    }
}
