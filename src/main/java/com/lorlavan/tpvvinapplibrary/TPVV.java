package com.lorlavan.tpvvinapplibrary;

import android.content.Context;
import android.content.Intent;

import com.lorlavan.tpvvinapplibrary.webviewPayment.WebViewPaymentActivity;

/**
 * Entry point of the library: starts a payment on the gateway's page in a WebView.
 */
public final class TPVV {
    public static IPaymentResult mCallback;

    /**
     * Stores the payment's values and the callback, then starts the WebView activity (in a new task,
     * so that any context can start it).
     */
    public static void doWebViewPayment(Context context, String order, double amount, String operationType,
                                        String identifier, String description, String extraParams,
                                        IPaymentResult callback) {
        TPVVConfiguration.order = order;
        TPVVConfiguration.amount = amount;
        TPVVConfiguration.operationType = operationType;
        TPVVConfiguration.identifier = identifier;
        TPVVConfiguration.description = description;
        TPVVConfiguration.extraParams = extraParams;
        mCallback = callback;
        context.startActivity(new Intent(context, WebViewPaymentActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
