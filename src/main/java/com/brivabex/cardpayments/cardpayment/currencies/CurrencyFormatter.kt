/*
 * Formats an amount in minor units as a currency string in the default locale, showing the
 * currency's decimals only when there is a fractional part.
 */
package com.brivabex.cardpayments.cardpayment.currencies

import android.icu.text.NumberFormat
import android.icu.util.Currency
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.pow

object CurrencyFormatter {

    fun format(amount: Long, currencyCode: String): String {
        val currency = Currency.getInstance(currencyCode)
        // For a two-decimal currency the divisor is 100, so 1550 gives 15.50 shown with two
        // decimals, while 1500 leaves zero cents and shows 15 with none.
        val divisor: Long = 10.0.pow(currency.defaultFractionDigits).toLong()
        val cents = abs(amount) % divisor
        val bigDecimal = BigDecimal.valueOf(amount).divide(BigDecimal.valueOf(divisor))
        val currencyFormat = NumberFormat.getCurrencyInstance()
        // ICU takes rounding modes as ints; their values follow RoundingMode's ordinals
        currencyFormat.roundingMode = RoundingMode.HALF_UP.ordinal
        currencyFormat.maximumFractionDigits = currency.defaultFractionDigits
        currencyFormat.currency = currency
        if (cents == 0L) {
            currencyFormat.maximumFractionDigits = 0
            currencyFormat.roundingMode = RoundingMode.DOWN.ordinal
        }
        // The absolute value is formatted, so -1500 and 1500 give the same text.
        return currencyFormat.format(bigDecimal.abs()).trim()
    }
}
