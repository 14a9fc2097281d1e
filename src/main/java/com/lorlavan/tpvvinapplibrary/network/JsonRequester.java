/*
 * Sends a JSON body to a URL as one named request parameter through a shared Volley queue and
 * reports the outcome to a single callback. execute serializes the body under the key
 * "datoEntrada", builds a ParamsRequest whose SuccessListener and RequestErrorListener adapt
 * Volley's results to the callback, sets a retry policy, and enqueues the request on the
 * process-wide RequestQueueHolder, creating that holder on first use. getInstance hands out one
 * shared requester, so the context given on its first call is the one kept.
 */
package com.lorlavan.tpvvinapplibrary.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.api.ApiCall;
import com.lorlavan.tpvvinapplibrary.api.ApiCall.ResponseCallback;
import com.lorlavan.tpvvinapplibrary.response.GenericResponse;
import com.lorlavan.tpvvinapplibrary.request.ParamsRequest;
import com.lorlavan.tpvvinapplibrary.request.RequestQueueHolder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class JsonRequester implements ApiCall<String, JSONObject, GenericResponse, ErrorResponse> {
    public static JsonRequester instance;

    public final Context context;

    public JsonRequester(Context context) {
        this.context = context;
    }

    @Override
    public final void execute(
            String url,
            JSONObject requestBody,
            ResponseCallback<GenericResponse, ErrorResponse> callback) {
        String REQUEST_DATA = "datoEntrada";

        Map<String, String> dataEntrada = new HashMap<>();
        // requestBody must be non-null; its whole JSON text becomes the value of this single
        // parameter.
        dataEntrada.put(REQUEST_DATA, requestBody.toString());

        Request<GenericResponse> request =
                new ParamsRequest<>(
                        url,
                        dataEntrada,
                        new SuccessListener(callback),
                        new RequestErrorListener(callback));
        // 20 s initial timeout and one retry; with multiplier 1.0 Volley doubles the timeout, so
        // the retry waits up to 40 s.
        request.setRetryPolicy(new DefaultRetryPolicy(20_000, 1, 1.0f));

        // Lazily create the shared queue holder
        RequestQueueHolder queueHolder;
        // Locking on the class keeps two threads from each creating a holder, and reading the
        // reference inside the lock ensures the add below uses the stored one.
        synchronized (RequestQueueHolder.class) {
            if (RequestQueueHolder.instance == null) {
                RequestQueueHolder.instance = new RequestQueueHolder(context);
            }
            queueHolder = RequestQueueHolder.instance;
        }
        queueHolder.getQueue().add(request);
    }

    /**
     * Synchronized so concurrent first calls share one instance; contexts passed on later calls
     * are ignored.
     */
    public static synchronized JsonRequester getInstance(Context context) {
        if (instance == null) {
            instance = new JsonRequester(context);
        }

        return instance;
    }
}
