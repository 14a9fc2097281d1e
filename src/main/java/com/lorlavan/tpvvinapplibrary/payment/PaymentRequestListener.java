/*
 * Receives the answer of the signature call that PaymentRequest makes and turns it into the
 * PaymentResult that the PaymentRequest's listener gets, as success or failure.
 */
package com.lorlavan.tpvvinapplibrary.payment;

import android.net.Uri;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.api.ApiCall;
import com.lorlavan.tpvvinapplibrary.response.GenericResponse;
import com.lorlavan.tpvvinapplibrary.response.ResponseData;

import java.nio.charset.StandardCharsets;

/**
 * Turns the signature answer into the form the payment page is posted with ("datos" and "firma"),
 * or into the error, for the listener of the PaymentRequest.
 */
public final class PaymentRequestListener implements ApiCall.ResponseCallback<GenericResponse, ErrorResponse> {
    public final PaymentRequest paymentRequest;

    public PaymentRequestListener(PaymentRequest paymentRequest) {
        this.paymentRequest = paymentRequest;
    }

    @Override
    public final void onSuccess(GenericResponse response) {
        ResponseData data = response.getData();
        // The code is compared as text, so only exactly "0" with data present counts; "00" or a
        // missing data block is an error.
        if ("0".equals(response.getCode()) && data != null) {
            // Uri.encode escapes characters such as '+', '=' and '&' so each value stays inside
            // its own form field.
            String form = "datos=" + Uri.encode(data.getResultData()) + "&firma=" + Uri.encode(data.getSignature());
            paymentRequest.listener.onSuccess(new PaymentRequest.PaymentResult(form.getBytes(StandardCharsets.UTF_8)));
        } else {
            // Routed through onError so both kinds of failure reach onFailure the same way.
            onError(new ErrorResponse(response.getCode(), response.getDescription()));
        }
    }

    @Override
    public final void onError(ErrorResponse error) {
        paymentRequest.listener.onFailure(new PaymentRequest.PaymentResult(error));
    }
}
