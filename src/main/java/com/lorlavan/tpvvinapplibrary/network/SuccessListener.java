/*
 * Delivers each successful response of a request built by JsonRequester to that request's caller;
 * one listener is created per request and holds that request's callback.
 */
package com.lorlavan.tpvvinapplibrary.network;

import com.android.volley.Response;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.api.ApiCall.ResponseCallback;
import com.lorlavan.tpvvinapplibrary.response.GenericResponse;

/**
 * Adapts a Volley success to the shared callback, passing the parsed GenericResponse through
 * unchanged.
 */
public final class SuccessListener implements Response.Listener<GenericResponse> {
    public final ResponseCallback<GenericResponse, ErrorResponse> callback;

    public SuccessListener(ResponseCallback<GenericResponse, ErrorResponse> callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(GenericResponse response) {
        // The object is passed as Volley produced it, with no check of its contents here.
        callback.onSuccess(response);
        response.getData().toString();
    }
}
