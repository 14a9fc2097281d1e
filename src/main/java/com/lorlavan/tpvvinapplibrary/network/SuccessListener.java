package com.lorlavan.tpvvinapplibrary.network;

import com.android.volley.Response;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.api.ApiCall.ResponseCallback;
import com.lorlavan.tpvvinapplibrary.model.ApiResponse;

/**
 * Adapts a Volley success to the shared callback, passing the parsed ApiResponse through
 * unchanged.
 */
public final class SuccessListener implements Response.Listener<ApiResponse> {
    public final ResponseCallback<ApiResponse, ErrorResponse> callback;

    public SuccessListener(ResponseCallback<ApiResponse, ErrorResponse> callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(ApiResponse response) {
        callback.onSuccess(response);
        response.getData().toString();
    }
}
