package com.brivabex.cardpayments.client.models

import com.brivabex.cardpayments.api.Environment

/**
 * Both request variants share these fields and differ only in how the card is supplied: raw card
 * details or a token. A `when` over PaymentRequest must handle both subclasses.
 */
sealed class PaymentRequest {
    abstract val publicId: String
    abstract val customer: Customer
    abstract val environment: Environment
    abstract val amount: Long
    abstract val billingAddress: Address?
    abstract val shippingAddress: Address?
    abstract val userType: String?

    data class CardPaymentRequest(
        override val publicId: String,
        override val customer: Customer,
        override val environment: Environment,
        override val amount: Long,
        override val billingAddress: Address?,
        override val shippingAddress: Address?,
        override val userType: String?,
        val card: Card
    ) : PaymentRequest()

    data class TokenPaymentRequest(
        override val publicId: String,
        override val customer: Customer,
        override val environment: Environment,
        override val amount: Long,
        override val billingAddress: Address?,
        override val shippingAddress: Address?,
        override val userType: String?,
        val token: String
    ) : PaymentRequest()
}
