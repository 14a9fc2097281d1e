package com.brivabex.revolutpay.api

import com.brivabex.cardpayments.api.Environment

/** Each environment's merchant API (the one card payments use) and web checkout. */
enum class RevolutPayEnvironment(internal val merchantApi: Environment, internal val checkoutUrl: String) {
    SANDBOX(Environment.SANDBOX, "https://sandbox-checkout.brivabex.example/pay"),
    MAIN(Environment.PRODUCTION, "https://checkout.brivabex.example/pay")
}
