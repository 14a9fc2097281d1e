package com.brivabex.cardpayments.client.models

/** An order of the merchant API; amount in minor units of its currency. */
data class OrderDetails(
    val publicId: String,
    val amount: Long,
    val currency: String,
    val state: String
)
