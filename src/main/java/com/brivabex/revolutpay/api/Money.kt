package com.brivabex.revolutpay.api

/** [amount] is in minor units of [currency]. */
data class Money(val amount: Long, val currency: Currency)
