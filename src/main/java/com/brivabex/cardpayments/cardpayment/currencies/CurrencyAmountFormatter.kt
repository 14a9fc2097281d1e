/*
 * Instance wrapper that passes an amount in minor units and a currency code to CurrencyFormatter.
 */
package com.brivabex.cardpayments.cardpayment.currencies

class CurrencyAmountFormatter {

    fun format(amount: Long, currencyCode: String): String =
        CurrencyFormatter.format(amount = amount, currencyCode = currencyCode)
}
