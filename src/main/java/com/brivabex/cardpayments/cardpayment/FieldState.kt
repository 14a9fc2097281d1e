/*
 * One form field's validity and whether its error is shown; both start false.
 */
package com.brivabex.cardpayments.cardpayment

internal data class FieldState(
    val validationResult: Boolean = false,
    val showError: Boolean = false
)
