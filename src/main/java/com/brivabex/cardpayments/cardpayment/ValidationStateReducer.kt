/*
 * Builds a new validation state from one field update: the event's type picks the field, the
 * mapper validates the raw value, and copy replaces only that field while the others keep their
 * previous state. The caller keeps the returned state and passes it back in as the current one for
 * the next update.
 */
package com.brivabex.cardpayments.cardpayment

internal class ValidationStateReducer {

    /**
     * The when has no else branch, so it compiles only while every Update subtype has a branch,
     * and adding a subtype means adding one here.
     */
    fun applyValidationUpdate(
        currentValidation: ValidationState,
        validationUpdate: ValidationEvent.Update,
        mapper: ValidationMapper
    ): ValidationState =
        when (validationUpdate) {
            is ValidationEvent.Update.Pan ->
                currentValidation.copy(
                    pan = FieldState(
                        validationResult = mapper.validatePan(validationUpdate.value),
                        showError = validationUpdate.isFocused && validationUpdate.value.isNotEmpty()
                    )
                )
            is ValidationEvent.Update.Expiry ->
                currentValidation.copy(
                    expiry = FieldState(
                        validationResult = mapper.validateExpiry(validationUpdate.value),
                        showError = validationUpdate.isFocused && validationUpdate.value.isNotEmpty()
                    )
                )
            is ValidationEvent.Update.Cvv ->
                currentValidation.copy(
                    cvv = FieldState(
                        validationResult = mapper.validateCvv(validationUpdate.value),
                        showError = validationUpdate.isFocused && validationUpdate.value.isNotEmpty()
                    )
                )
            is ValidationEvent.Update.Name ->
                currentValidation.copy(
                    name = FieldState(
                        validationResult = mapper.validateName(validationUpdate.value),
                        showError = validationUpdate.isFocused && validationUpdate.value.isNotEmpty()
                    )
                )
            is ValidationEvent.Update.Postcode ->
                currentValidation.copy(
                    postcode = FieldState(
                        validationResult = mapper.validatePostcode(validationUpdate.value),
                        showError = validationUpdate.isFocused && validationUpdate.value.isNotEmpty()
                    )
                )
            is ValidationEvent.Update.Email ->
                currentValidation.copy(
                    email = FieldState(
                        validationResult = mapper.validateEmail(validationUpdate.value),
                        showError = validationUpdate.isFocused && validationUpdate.value.isNotEmpty()
                    )
                )
        }
}
