package com.brivabex.cardpayments.core.domain.model

/**
 * The postcode field as the card's BIN decides it: shown with the entered postcode and the card's
 * issuer, or not shown because the card is not supported or its BIN could not be checked.
 */
sealed class PostcodeField {
    data object Error : PostcodeField()
    data object Unsupported : PostcodeField()
    data class Valid(val postcode: String, val issuer: String?) : PostcodeField()
}
