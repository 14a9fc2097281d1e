package com.brivabex.cardpayments.client.models

/** The card as typed: digits only, expiry as MM/YY. */
data class Card(
    val pan: String,
    val expiry: String,
    val cvv: String,
    val cardholderName: String
)
