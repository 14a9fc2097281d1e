package com.lorlavan.tpvvinapplibrary.webview;

import android.webkit.ValueCallback;

import com.lorlavan.tpvvinapplibrary.webviewPayment.WebViewPaymentClient;

/**
 * <p/>
 * Callback que comprueba si el contenido recibido muestra el mensaje de error de datos enviados.
 */
public final class ErrorMessageCallback implements ValueCallback<String> {
	public final WebViewPaymentClient client;

	public ErrorMessageCallback(WebViewPaymentClient client) {
		this.client = client;
	}

	@Override
	public final void onReceiveValue(final String s) {
		// Only content containing this exact text sets finishedFlag. Any other content leaves the
		// flag as it was.
		if (s.contains("Error en datos enviados. Contacte con su comercio.")) {
			client.finishedFlag = Boolean.TRUE;
		}
	}
}
