/*
 * Checks a card's BIN for an order, answering with the postcode field to use.
 */
package com.brivabex.cardpayments.cardpayment

import com.brivabex.cardpayments.core.domain.model.PostcodeField

interface BinChecker {
    fun checkBin(orderId: String, pan: String, postcodeField: PostcodeField, onResponse: (PostcodeField) -> Unit)
}
