package com.brivabex.revolutpay.api

enum class RevolutPayEnvironment {
    SANDBOX,
    MAIN
}
