package com.lorlavan.tpvvinapplibrary.webviewPayment;

/**
 * The screen that shows the payment page.
 */
public interface PaymentView {
}
