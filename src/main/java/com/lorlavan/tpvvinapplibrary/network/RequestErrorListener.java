/*
 * Turns every Volley failure into an ErrorResponse carrying the fixed code "5550" and a category
 * label, and passes it to the request's callback through onError.
 */
package com.lorlavan.tpvvinapplibrary.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.api.ApiCall.ResponseCallback;
import com.lorlavan.tpvvinapplibrary.response.GenericResponse;

public final class RequestErrorListener implements Response.ErrorListener {
    public final ResponseCallback<GenericResponse, ErrorResponse> callback;

    public RequestErrorListener(ResponseCallback<GenericResponse, ErrorResponse> callback) {
        this.callback = callback;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        // Any VolleyError outside the checked types, including a plain VolleyError, keeps this
        // empty label.
        String networkError = "";

        // Order matters: NoConnectionError is a subclass of NetworkError in Volley, so testing it
        // first reports a missing connection as TIME_OUT rather than NETWORK_ERROR.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            networkError = "TIME_OUT";
        } else if (error instanceof AuthFailureError) {
            networkError = "AUTH_FAILURE_ERROR";
        } else if (error instanceof ServerError) {
            networkError = "SERVER_ERROR";
        } else if (error instanceof NetworkError) {
            networkError = "NETWORK_ERROR";
        } else if (error instanceof ParseError) {
            networkError = "PARSE_ERROR";
        }

        // The code is identical for every failure, so callers can tell failures apart only by the
        // label.
        callback.onError(new ErrorResponse("5550", networkError));
    }
}
