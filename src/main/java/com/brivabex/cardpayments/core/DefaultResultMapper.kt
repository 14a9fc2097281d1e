package com.brivabex.cardpayments.core

import com.brivabex.cardpayments.client.mapper.ClientMapper
import com.brivabex.cardpayments.client.models.ApiException
import com.brivabex.cardpayments.client.models.ErrorException
import com.brivabex.cardpayments.client.models.PaymentStatus
import com.brivabex.cardpayments.core.api.DeclineReason
import com.brivabex.cardpayments.core.api.FailureReason
import java.util.Locale

internal class DefaultResultMapper<RESULT : Any>(
    private val resultProvider: ResultProvider<RESULT>
) : ResultMapper<RESULT> {

    override val result: RESULT
        get() = resultProvider.result

    /**
     * Any throwable that is not an API or error exception becomes a generic error. Its message may
     * be null; the full stack trace is kept as text.
     */
    override fun fromThrowable(throwable: Throwable): RESULT = when (throwable) {
        is ApiException -> resultProvider.apiError(throwable.errorCode, throwable.errorMessage)
        is ErrorException -> {
            // UNKNOWN_ERROR goes to unknownError and drops its description. Every other
            // ErrorException keeps its code and description.
            if (throwable.code == ClientMapper.UNKNOWN_ERROR) {
                resultProvider.unknownError()
            } else {
                resultProvider.serverError(code = throwable.code, description = throwable.description)
            }
        }
        else -> resultProvider.error(
            message = throwable.message,
            stackTrace = throwable.stackTraceToString()
        )
    }

    /**
     * Returns null for every state not listed here, including UNKNOWN from parseState, so callers
     * must handle a missing result.
     */
    override fun fromState(state: PaymentState, paymentStatus: PaymentStatus): RESULT? = when (state) {
        // In-progress states such as COMPLETING and CAPTURE_STARTED count as success, the same as
        // the finished ones.
        PaymentState.COMPLETED,
        PaymentState.COMPLETING,
        PaymentState.AUTHORISED,
        PaymentState.AUTHORISATION_PASSED,
        PaymentState.CAPTURED,
        PaymentState.CAPTURE_STARTED -> {
            resultProvider.success()
        }
        PaymentState.DECLINING,
        PaymentState.DECLINED -> {
            val declineReason = parseDeclineReason(paymentStatus.declineReason)
            // parseDeclineReason already turns unrecognised strings into UNKNOWN. The fallback
            // here only covers a missing (null) reason.
            resultProvider.declined(declineReason = declineReason ?: DeclineReason.UNKNOWN)
        }
        PaymentState.FAILING,
        PaymentState.FAILED -> {
            val failureReason = parseFailureReason(paymentStatus.failureReason)
            resultProvider.failed(failureReason = failureReason ?: FailureReason.UNKNOWN)
        }
        // Cancellation and refund states are reported as errors with a null stack trace, not as
        // declines or failures.
        PaymentState.CANCELLED,
        PaymentState.CANCELLATION_STARTED,
        PaymentState.CANCELLING,
        PaymentState.REFUND_STARTED,
        PaymentState.REFUND_VALIDATED -> resultProvider.error("Unsupported payment state", null)
        else -> null
    }

    /**
     * Only the input is uppercased, so an input matches only a code equal to its uppercase form.
     * Locale.ROOT keeps this independent of the device locale, for example Turkish dotted i.
     * Unmatched input gives UNKNOWN, never null.
     */
    override fun parseState(state: String): PaymentState {
        return PaymentState.values().find {
            state.uppercase(Locale.ROOT) == it.code
        } ?: PaymentState.UNKNOWN
    }

    /**
     * Matching is exact and case-sensitive. Null gives null, and any unlisted string gives
     * UNKNOWN. Wire strings do not always match enum names ("pin_try_exceeded" gives
     * PIN_TRIES_EXCEEDED), so new codes must be added here explicitly.
     */
    override fun parseDeclineReason(declineReason: String?): DeclineReason? {
        return declineReason?.let {
            when (it) {
                "transaction_not_allowed" -> DeclineReason.TRANSACTION_NOT_ALLOWED
                "expired_card" -> DeclineReason.EXPIRED_CARD
                "technical_error" -> DeclineReason.TECHNICAL_ERROR
                "payment_attempt_blocked" -> DeclineReason.PAYMENT_ATTEMPT_BLOCKED
                "do_not_honour" -> DeclineReason.DO_NOT_HONOUR
                "transaction_not_allowed_for_cardholder" -> DeclineReason.TRANSACTION_NOT_ALLOWED_FOR_CARDHOLDER
                "invalid_transaction" -> DeclineReason.INVALID_TRANSACTION
                "pin_required" -> DeclineReason.PIN_REQUIRED
                "insufficient_funds" -> DeclineReason.INSUFFICIENT_FUNDS
                "issuer_not_available" -> DeclineReason.ISSUER_NOT_AVAILABLE
                "withdrawal_frequency_exceeded" -> DeclineReason.WITHDRAWAL_FREQUENCY_EXCEEDED
                "suspected_fraud" -> DeclineReason.SUSPECTED_FRAUD
                "new_card_not_unblocked" -> DeclineReason.NEW_CARD_NOT_UNBLOCKED
                "invalid_pin" -> DeclineReason.INVALID_PIN
                "pin_try_exceeded" -> DeclineReason.PIN_TRIES_EXCEEDED
                "3ds_challenge_failed" -> DeclineReason.THREE_DS_CHALLENGE_FAILED
                "3ds_challenge_failed_manually" -> DeclineReason.THREE_DS_CHALLENGE_FAILED_MANUALLY
                "3ds_challenge_abandoned" -> DeclineReason.THREE_DS_CHALLENGE_ABANDONED
                "authentication_required" -> DeclineReason.AUTHENTICATION_REQUIRED
                "card_not_enrolled_to_three_ds" -> DeclineReason.CARD_NOT_ENROLLED_TO_THREE_DS
                "customer_challenge_failed" -> DeclineReason.CUSTOMER_CHALLENGE_FAILED
                "customer_verification_failed" -> DeclineReason.CUSTOMER_VERIFICATION_FAILED
                "withdrawal_limit_exceeded" -> DeclineReason.WITHDRAWAL_LIMIT_EXCEEDED
                "invalid_cvv" -> DeclineReason.INVALID_CVV
                "invalid_account" -> DeclineReason.INVALID_ACCOUNT
                "invalid_email" -> DeclineReason.INVALID_EMAIL
                "invalid_phone" -> DeclineReason.INVALID_PHONE
                "invalid_address" -> DeclineReason.INVALID_ADDRESS
                "invalid_amount" -> DeclineReason.INVALID_AMOUNT
                "pick_up_card" -> DeclineReason.PICK_UP_CARD
                "stolen_card" -> DeclineReason.STOLEN_CARD
                "lost_card" -> DeclineReason.LOST_CARD
                "invalid_card" -> DeclineReason.INVALID_CARD
                "invalid_expiry" -> DeclineReason.INVALID_EXPIRY
                "invalid_merchant" -> DeclineReason.INVALID_MERCHANT
                "invalid_country" -> DeclineReason.INVALID_COUNTRY
                "no_such_issuer" -> DeclineReason.NO_SUCH_ISSUER
                "unknown_card" -> DeclineReason.UNKNOWN_CARD
                "restricted_card" -> DeclineReason.RESTRICTED_CARD
                "security_violation" -> DeclineReason.SECURITY_VIOLATION
                "no_common_supported_three_ds_version" -> DeclineReason.NO_COMMON_SUPPORTED_THREE_DS_VERSION
                "high_risk" -> DeclineReason.HIGH_RISK
                "law_violation" -> DeclineReason.LAW_VIOLATION
                "cardholder_name_missing" -> DeclineReason.CARDHOLDER_NAME_MISSING
                "issuer_decline" -> DeclineReason.ISSUER_DECLINE
                "rejected_by_customer" -> DeclineReason.REJECTED_BY_CUSTOMER
                "customer_challenge_abandoned" -> DeclineReason.CUSTOMER_CHALLENGE_ABANDONED
                "customer_name_mismatch" -> DeclineReason.CUSTOMER_NAME_MISMATCH
                "currency_not_supported" -> DeclineReason.CURRENCY_NOT_SUPPORTED
                else -> DeclineReason.UNKNOWN
            }
        }
    }

    /**
     * This set is narrower than the decline set. A code such as "stolen_card" that parses as a
     * decline becomes FailureReason.UNKNOWN here. Null input gives null.
     */
    override fun parseFailureReason(failureReason: String?): FailureReason? {
        return failureReason?.let {
            when (it) {
                "invalid_card" -> FailureReason.INVALID_CARD
                "invalid_amount" -> FailureReason.INVALID_AMOUNT
                "withdrawal_limit_exceeded" -> FailureReason.WITHDRAWAL_LIMIT_EXCEEDED
                "invalid_address" -> FailureReason.INVALID_ADDRESS
                "technical_error" -> FailureReason.TECHNICAL_ERROR
                "do_not_honour" -> FailureReason.DO_NOT_HONOUR
                "pick_up_card" -> FailureReason.PICK_UP_CARD
                "insufficient_funds" -> FailureReason.INSUFFICIENT_FUNDS
                "expired_card" -> FailureReason.EXPIRED_CARD
                "transaction_not_allowed_for_cardholder" -> FailureReason.TRANSACTION_NOT_ALLOWED_FOR_CARDHOLDER
                "issuer_not_available" -> FailureReason.ISSUER_NOT_AVAILABLE
                "invalid_pin" -> FailureReason.INVALID_PIN
                "3ds_challenge_failed" -> FailureReason.THREE_DS_CHALLENGE_FAILED
                "3ds_challenge_failed_manually" -> FailureReason.THREE_DS_CHALLENGE_FAILED_MANUALLY
                "3ds_challenge_abandoned" -> FailureReason.THREE_DS_CHALLENGE_ABANDONED
                "customer_challenge_failed" -> FailureReason.CUSTOMER_CHALLENGE_FAILED
                "customer_challenge_abandoned" -> FailureReason.CUSTOMER_CHALLENGE_ABANDONED
                "invalid_cvv" -> FailureReason.INVALID_CVV
                "invalid_email" -> FailureReason.INVALID_EMAIL
                "invalid_phone" -> FailureReason.INVALID_PHONE
                "high_risk" -> FailureReason.HIGH_RISK
                "invalid_expiry" -> FailureReason.INVALID_EXPIRY
                "invalid_merchant" -> FailureReason.INVALID_MERCHANT
                "invalid_country" -> FailureReason.INVALID_COUNTRY
                "unknown_card" -> FailureReason.UNKNOWN_CARD
                "restricted_card" -> FailureReason.RESTRICTED_CARD
                "cardholder_name_missing" -> FailureReason.CARDHOLDER_NAME_MISSING
                "rejected_by_customer" -> FailureReason.REJECTED_BY_CUSTOMER
                "customer_name_mismatch" -> FailureReason.CUSTOMER_NAME_MISMATCH
                else -> FailureReason.UNKNOWN
            }
        }
    }

}
