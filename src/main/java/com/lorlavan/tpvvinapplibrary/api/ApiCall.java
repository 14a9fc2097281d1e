package com.lorlavan.tpvvinapplibrary.api;

/**
 * Sends a body to a URL and reports the answer or the error to the callback.
 */
public interface ApiCall<U, B, R, E> {
    void execute(U url, B body, ResponseCallback<R, E> callback);

    interface ResponseCallback<R, E> {
        void onSuccess(R response);

        void onError(E error);
    }
}
