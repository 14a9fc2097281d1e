/*
 * Keeps one FieldState per card form field, and each starts invalid with no error shown.
 */
package com.brivabex.cardpayments.cardpayment

internal data class ValidationState(
    val pan: FieldState = FieldState(),
    val expiry: FieldState = FieldState(),
    val cvv: FieldState = FieldState(),
    val name: FieldState = FieldState(),
    val postcode: FieldState = FieldState(),
    val email: FieldState = FieldState()
)
