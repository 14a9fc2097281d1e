package com.brivabex.cardpayments.client.models

/** The merchant API's answer to a payment: its state, and the reason of a decline or failure. */
data class PaymentStatus(
    val state: String,
    val declineReason: String?,
    val failureReason: String?
)
