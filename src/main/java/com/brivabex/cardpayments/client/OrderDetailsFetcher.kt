/*
 * Fetches an order by its public id and hands it to the handler.
 */
package com.brivabex.cardpayments.client

import com.brivabex.cardpayments.client.handler.OrderDetailsHandler

internal interface OrderDetailsFetcher {
    fun fetchOrderDetails(orderPublicId: String, handler: OrderDetailsHandler)
}
