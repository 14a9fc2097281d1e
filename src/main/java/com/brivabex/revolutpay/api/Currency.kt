package com.brivabex.revolutpay.api

/** [subunit] is the number of decimals of the minor unit that amounts are counted in. */
enum class Currency(val subunit: Int) {
    GBP(2),
    EUR(2),
    USD(2)
}
