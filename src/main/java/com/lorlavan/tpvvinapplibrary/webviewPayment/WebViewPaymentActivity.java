/*
 * Builds its screen in code, a WebView hidden under a centered progress bar, then starts the
 * payment: PaymentRequest, through a Gateway on JsonRequester, asks for the signed form,
 * RequestProcessor runs it, and ResultCallback gets the page URL chosen from the configured
 * environment. processResponse posts a form body to a URL in the WebView, and every redirect or
 * finished page goes through TPVVWebViewClient to WebViewPaymentClient.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.RequestProcessor;
import com.lorlavan.tpvvinapplibrary.TPVV;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.TPVVConstants;
import com.lorlavan.tpvvinapplibrary.api.Gateway;
import com.lorlavan.tpvvinapplibrary.network.JsonRequester;
import com.lorlavan.tpvvinapplibrary.payment.PaymentRequest;
import com.lorlavan.tpvvinapplibrary.payment.ResultRequest;

/**
 * Shows the gateway's payment page: asks for the signed form, posts it to the page in the WebView and
 * watches the page through WebViewPaymentClient.
 */
public final class WebViewPaymentActivity extends Activity implements PaymentView {
    public WebView webView;
    public ProgressBar progressView;
    private WebViewPaymentClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.INVISIBLE);
        progressView = new ProgressBar(this);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(webView);
        layout.addView(progressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);

        // The flag is static and public, so it is set again here in case an earlier screen cleared
        // it; without it redirects are not handed to the client.
        TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = true;
        RequestProcessor processor = new RequestProcessor();
        PaymentRequest payment = new PaymentRequest(new Gateway(JsonRequester.getInstance(getApplicationContext())));
        client = new WebViewPaymentClient(this, new ResultRequest(), payment, processor);
        // Attached before the request starts, so no redirect of the posted page is missed.
        webView.setWebViewClient(new TPVVWebViewClient(client));
        // Payment page for the configured environment, as PaymentRequest chooses its endpoint
        String environment = TPVVConfiguration.getEnvironment();
        // Any other environment, null included, leaves an empty URL.
        String url = "3".equals(environment) ? "https://sis-t.gateway.example:25443/sis/paginaPago"
                : "2".equals(environment) ? "https://sis.gateway.example/sis/paginaPago"
                : "1".equals(environment) ? "https://sis-i.gateway.example:25443/sis/paginaPago"
                : "0".equals(environment) ? "https://sis-d.gateway.example/sis/paginaPago" : "";
        processor.process(payment, new PaymentRequest.RequestInput(), new ResultCallback(client, url));
    }

    /** Posts the signed form to the payment page. */
    public final void processResponse(WebViewPaymentClient client, String url, byte[] body) {
        webView.postUrl(url, body);
    }

    public final void showAlert(String buttonText, String text, int color) {
        // getButton is only usable after show(), since the dialog creates its buttons then.
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(text).setPositiveButton(buttonText, null).show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
    }

    /** Leaving the page after it showed the data error ends the payment as KO. */
    @Override
    public void onBackPressed() {
        // finishedFlag is read from the client; when set, the KO result goes to TPVV.mCallback
        // before the normal back handling closes the screen.
        if (client.finishedFlag) {
            TPVV.mCallback.paymentResultKO(new ErrorResponse("KO", "Error en datos enviados. Contacte con su comercio."));
        }
        super.onBackPressed();
    }
}
