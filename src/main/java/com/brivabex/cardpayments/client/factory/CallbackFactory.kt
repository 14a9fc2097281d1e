package com.brivabex.cardpayments.client.factory

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class CallbackFactory {

    /**
     * A successful answer with a body goes through transform to onResponse; an error answer through
     * errorTransform and a failed call through networkErrorTransform to errorCallback.
     */
    fun <R, T> create(
        onResponse: (R) -> Unit,
        errorCallback: (Throwable) -> Unit,
        transform: (T) -> R,
        errorTransform: (Response<T>) -> Throwable,
        networkErrorTransform: (Throwable) -> Throwable
    ): Callback<T> = object : Callback<T> {

        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            if (response.isSuccessful && body != null) {
                onResponse(transform(body))
            } else {
                errorCallback(errorTransform(response))
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            errorCallback(networkErrorTransform(t))
        }
    }
}
