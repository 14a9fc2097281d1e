package com.lorlavan.tpvvinapplibrary.webviewPayment;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorlavan.tpvvinapplibrary.TPVVConstants;

/**
 * Hands each URL the page goes to, while FLAG_OVERRIDE_URL_WEBVIEW is set, and each finished page to
 * its listener; the WebView itself still loads them.
 */
public final class TPVVWebViewClient extends WebViewClient {
    public final Listener listener;

    public TPVVWebViewClient(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW) listener.handleUrl(url);
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        listener.onPageFinished(view);
    }

    public interface Listener {
        void handleUrl(String url);

        void onPageFinished(WebView view);
    }
}
