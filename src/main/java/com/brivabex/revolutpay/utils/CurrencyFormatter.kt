/*
 * Turns a Money amount in minor units into display text. The amount is divided by 10^subunit and
 * formatted with the locale's grouping and decimal symbols, to at most two decimals. The result is
 * prefixed with the symbol for GBP, EUR or USD, or otherwise followed by a space and the
 * currency's string form.
 */
package com.brivabex.revolutpay.utils

import com.brivabex.revolutpay.api.Currency
import com.brivabex.revolutpay.api.Money
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.pow

class CurrencyFormatter(locale: Locale) {

    private val symbols = DecimalFormatSymbols(locale)
    /**
     * Optional "#" digits drop trailing zeros: 12.50 prints as "12.5" and 12.00 as "12".
     */
    private val decimalFormat = DecimalFormat("##,###.##", symbols)

    private fun currencySymbol(currency: Currency): String? {
        return when (currency) {
            Currency.GBP -> "£"
            Currency.EUR -> "€"
            Currency.USD -> "$"
            else -> null
        }
    }

    fun formatMoney(money: Money): String {

        val builder = StringBuilder()
        // For example, amount 123456 with subunit 2 gives 1234.56, which in an English locale
        // becomes "£1,234.56" for GBP.
        val value = money.amount / DECIMAL_BASE.pow(money.currency.subunit)
        val symbol = currencySymbol(money.currency)
        val formatted = decimalFormat.format(value)

        if (symbol != null) builder.append(symbol)

        builder.append(formatted)

        if (symbol == null) builder.append(" ${money.currency}")

        return builder.toString()
    }

    companion object {
        private const val DECIMAL_BASE = 10.0
    }
}
