/*
 * A Volley POST whose body is the form built from its params; Volley parses the answer on its own
 * thread in parseNetworkResponse and hands the result to the listener in deliverResponse.
 */
package com.lorlavan.tpvvinapplibrary.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lorlavan.tpvvinapplibrary.response.GenericResponse;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Posts its params as form fields; the JSON answer is read with Gson into a GenericResponse.
 */
public final class ParamsRequest<T> extends Request<T> {
    private final Map<String, String> params;
    private final Response.Listener<T> listener;

    public ParamsRequest(String url, Map<String, String> params, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with UTF-8 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // The body is always read as a GenericResponse and cast to T; the null cache entry
            // keeps Volley from caching it.
            return Response.success((T) new Gson().fromJson(json, GenericResponse.class), null);
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // An unknown charset or malformed JSON reaches the error listener as a ParseError
            // instead.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
