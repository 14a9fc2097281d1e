package com.lorlavan.tpvvinapplibrary;

public final class TPVVConstants {
    /** While set, TPVVWebViewClient hands each redirect to its listener. */
    public static boolean FLAG_OVERRIDE_URL_WEBVIEW = true;
}
