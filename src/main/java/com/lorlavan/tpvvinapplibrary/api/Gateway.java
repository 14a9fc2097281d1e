/*
 * Carries one ApiCall, fixed at construction, that posts a JSON body to a URL and answers with a
 * GenericResponse or an ErrorResponse.
 */
package com.lorlavan.tpvvinapplibrary.api;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.response.GenericResponse;

import org.json.JSONObject;

/**
 * The payment gateway, reached through its ApiCall.
 */
public final class Gateway {
    public final ApiCall<String, JSONObject, GenericResponse, ErrorResponse> apiCall;

    public Gateway(ApiCall<String, JSONObject, GenericResponse, ErrorResponse> apiCall) {
        this.apiCall = apiCall;
    }
}
