/*
 * Callback through which a fetched order's details are delivered.
 */
package com.brivabex.cardpayments.client.handler

import com.brivabex.cardpayments.client.models.OrderDetails

internal interface OrderDetailsHandler {
    fun onOrderDetailsFetched(orderDetails: OrderDetails)
}
