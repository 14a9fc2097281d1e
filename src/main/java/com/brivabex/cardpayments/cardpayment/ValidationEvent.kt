/*
 * Events that carry a card form field's latest text and whether that field has the focus, with one
 * subtype per field.
 */
package com.brivabex.cardpayments.cardpayment

/**
 * Sealed, with Update as its only subtype, so a `when` over the six field updates needs no else
 * branch.
 */
internal sealed class ValidationEvent {

    /** A field's new text, and whether the field has the focus. */
    sealed class Update : ValidationEvent() {
        data class Pan(val value: String, val isFocused: Boolean) : Update()
        data class Expiry(val value: String, val isFocused: Boolean) : Update()
        data class Cvv(val value: String, val isFocused: Boolean) : Update()
        data class Name(val value: String, val isFocused: Boolean) : Update()
        data class Postcode(val value: String, val isFocused: Boolean) : Update()
        data class Email(val value: String, val isFocused: Boolean) : Update()
    }
}
