package com.brivabex.cardpayments.client.models

/** What the merchant API tells of a card's first digits. */
class BinInfo(private val supported: Boolean, private val issuer: String?) {

    fun isSupported(): Boolean = supported

    fun issuer(): String? = issuer
}
