/*
 * Wraps the order service's BIN lookup and card payment calls, and reports their results through
 * callbacks built by CallbackFactory. Both calls run asynchronously through Retrofit's enqueue. A
 * successful answer passes its body on unchanged. An error answer becomes ClientMapper's
 * ApiException, and a call that got no answer becomes its ErrorException.
 */
package com.brivabex.cardpayments.client.data

import com.brivabex.cardpayments.client.factory.CallbackFactory
import com.brivabex.cardpayments.client.mapper.ClientMapper
import com.brivabex.cardpayments.client.models.BinInfo
import com.brivabex.cardpayments.client.models.PaymentRequest
import com.brivabex.cardpayments.client.models.PaymentStatus
import retrofit2.Callback

class CardRepository internal constructor(
    private val service: OrderDetailsService,
    private val mapper: ClientMapper,
    private val callbackFactory: CallbackFactory
) {

    fun fetchBinInfo(orderId: String, bin: String, onResponse: (BinInfo) -> Unit, onFailure: (Throwable) -> Unit) {
        service.getBinInfo(orderId, bin).enqueue(createCallback(onResponse, onFailure))
    }

    fun pay(
        request: PaymentRequest.CardPaymentRequest,
        onResponse: (PaymentStatus) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        // The order's public id goes into the path and also travels inside the request body.
        service.pay(request.publicId, request).enqueue(createCallback(onResponse, onFailure))
    }

    /**
     * The identity transform keeps the body's type, so the callback's input and output types are
     * both T.
     */
    private fun <T> createCallback(onResponse: (T) -> Unit, onFailure: (Throwable) -> Unit): Callback<T> =
        callbackFactory.create(
            onResponse = onResponse,
            errorCallback = onFailure,
            transform = { body: T -> body },
            errorTransform = mapper::toPaymentError,
            networkErrorTransform = mapper::toNetworkError
        )
}
