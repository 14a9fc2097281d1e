package com.lorlavan.tpvvinapplibrary;

/**
 * The host's callback for the outcome of a payment.
 */
public interface IPaymentResult {
    void paymentResultOK(ResultResponse result);

    void paymentResultKO(ErrorResponse error);
}
