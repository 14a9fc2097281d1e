/*
 * Turns the gateway's callbacks into PaymentResult objects and forwards them to the listener of
 * the PaymentRequest given to the constructor. onError always reports a failure; onSuccess reports
 * success only when the server code and result data pass its checks.
 */
package com.lorlavan.tpvvinapplibrary.request;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.api.ApiCall;
import com.lorlavan.tpvvinapplibrary.response.GenericResponse;

/**
 * Clase que implementa las acciones a tomar en caso de una respuesta satisfactoria o errónea del servidor.
 */
public final class ResponseListener implements ApiCall.ResponseCallback<GenericResponse, ErrorResponse> {

    //atributos
    public final PaymentRequest paymentRequest;

    /**
     * Constructor de la clase
     */
    public ResponseListener(PaymentRequest paymentRequest ) {
        this.paymentRequest = paymentRequest;
    }

    @Override
    public final void onError(final ErrorResponse response) {
        PaymentRequest.PaymentResult paymentResult = new PaymentRequest.PaymentResult(response);
        paymentRequest.listener.onFailure(paymentResult);
    }
    @Override
    public final void onSuccess(GenericResponse callResponse) {
        // Success needs code "0", non-null data, a result code from 0 to 99 and non-empty result
        // data.
        if ("0".equals(callResponse.getCode()) && callResponse.getData() != null && PaymentRequest.isValidCode(paymentRequest, callResponse.getData().getResultCode()) && !callResponse.getData().getResultData().isEmpty()) {

            PaymentRequest.PaymentResult paymentResult = new PaymentRequest.PaymentResult(callResponse.getData());
            paymentRequest.listener.onSuccess(paymentResult);

        } else if ("0".equals(callResponse.getCode()) && callResponse.getData() != null &&!PaymentRequest.isValidCode(paymentRequest, null)) {

            // isValidCode(null) is always false, so this branch takes every code "0" response with
            // data that failed the first test, reporting error "78" with the server's result code
            // as message.
            PaymentRequest.PaymentResult paymentResult = new PaymentRequest.PaymentResult(new ErrorResponse("78",
                    callResponse.getData().getResultCode()));
            paymentRequest.listener.onFailure(paymentResult);

        } else {
            // Any other code, or missing data, is passed on with the server's own code and
            // description.
            PaymentRequest.PaymentResult paymentResult = new PaymentRequest.PaymentResult(new ErrorResponse(callResponse.getCode(), callResponse.getDescription()));
            paymentRequest.listener.onFailure(paymentResult);

        }

    }

}
