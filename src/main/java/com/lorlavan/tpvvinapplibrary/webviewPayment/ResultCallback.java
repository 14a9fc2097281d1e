/*
 * Receives the outcome of a PaymentRequest for the web view payment screen. A success passes the
 * response bytes and the URL given at construction to WebViewPaymentActivity.processResponse; a
 * failure reports an ErrorResponse to TPVV.mCallback and closes the screen.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment;

import android.view.View;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.Operation;
import com.lorlavan.tpvvinapplibrary.TPVV;
import com.lorlavan.tpvvinapplibrary.payment.PaymentRequest;

public final class ResultCallback implements Operation.OperationCallback<PaymentRequest.PaymentResult> {

    public final WebViewPaymentClient paymentClient;
    public final String url;

    public ResultCallback(WebViewPaymentClient client, String url) {
        paymentClient = client;
        this.url = url;
    }

    @Override
    public final void onFailure(PaymentRequest.PaymentResult r) {
            try {
                // Any exception here, such as from a null error or callback, is swallowed, so the
                // progress view is still hidden and the activity still finished.
                TPVV.mCallback.paymentResultKO(new ErrorResponse(r.error.getCode(), r.error.getDesc()));
            } catch (Exception e) {
                e.getMessage();
            }
            ((WebViewPaymentActivity) paymentClient.activity).progressView.setVisibility(View.INVISIBLE);
            ((WebViewPaymentActivity) paymentClient.activity).finish();
    }

    @Override
    public final void onSuccess(PaymentRequest.PaymentResult r) {
        ((WebViewPaymentActivity) paymentClient.activity).processResponse(paymentClient, url, r.responseBody);
    }
}
