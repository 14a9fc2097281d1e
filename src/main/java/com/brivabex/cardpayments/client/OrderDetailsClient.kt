/*
 * Fetches order details asynchronously: the service's call is enqueued with a callback that maps a
 * successful body to order details for the handler, and sends errors through the mapper to the
 * payment error handler.
 */
package com.brivabex.cardpayments.client

import com.brivabex.cardpayments.client.data.OrderDetailsService
import com.brivabex.cardpayments.client.factory.CallbackFactory
import com.brivabex.cardpayments.client.handler.OrderDetailsHandler
import com.brivabex.cardpayments.client.handler.PaymentErrorHandler
import com.brivabex.cardpayments.client.mapper.ClientMapper
import retrofit2.Callback

internal class OrderDetailsClient(
    private val orderDetailsService: OrderDetailsService,
    private val mapper: ClientMapper,
    private val paymentErrorHandler: PaymentErrorHandler,
    private val callbackFactory: CallbackFactory
) : OrderDetailsFetcher {

    override fun fetchOrderDetails(orderPublicId: String, handler: OrderDetailsHandler) {
        orderDetailsService.getOrderDetails(orderPublicId)
            .enqueue(
                createCallback(
                    onResponse = handler::onOrderDetailsFetched,
                    transform = mapper::toOrderDetails
                )
            )
    }

    /**
     * T is the response body type and R is what the success callback receives; the factory gets
     * the body transform, separate transforms for error responses and network errors, and one
     * error callback.
     */
    private fun <R, T> createCallback(
        onResponse: (R) -> Unit,
        transform: (T) -> R
    ): Callback<T> =
        callbackFactory.create(
            onResponse = onResponse,
            errorCallback = paymentErrorHandler::handleError,
            transform = transform,
            errorTransform = mapper::toPaymentError,
            networkErrorTransform = mapper::toNetworkError
        )
}
