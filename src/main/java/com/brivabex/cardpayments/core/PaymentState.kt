package com.brivabex.cardpayments.core

internal enum class PaymentState {
    COMPLETED,
    COMPLETING,
    AUTHORISED,
    AUTHORISATION_PASSED,
    CAPTURED,
    CAPTURE_STARTED,
    DECLINING,
    DECLINED,
    FAILING,
    FAILED,
    CANCELLED,
    CANCELLATION_STARTED,
    CANCELLING,
    REFUND_STARTED,
    REFUND_VALIDATED,
    UNKNOWN;

    /** The upper-case code an API state is matched against. */
    val code: String
        get() = name
}
