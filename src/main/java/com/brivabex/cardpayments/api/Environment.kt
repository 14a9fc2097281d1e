package com.brivabex.cardpayments.api

/**
 * Where the merchant API of each environment lives; payment requests carry the environment too.
 */
enum class Environment(internal val baseUrl: String) {
    SANDBOX("https://sandbox-merchant.brivabex.example/"),
    PRODUCTION("https://merchant.brivabex.example/")
}
