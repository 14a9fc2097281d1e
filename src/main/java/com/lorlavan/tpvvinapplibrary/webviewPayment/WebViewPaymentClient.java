/*
 * Reacts to pages loaded in the payment web view. When a loaded URL contains the OK or KO marker,
 * it runs the ResultRequest through the RequestProcessor, then either reloads that URL when
 * redirection applies or finishes the activity and reports to TPVV.mCallback. The outcome is kept
 * in resultResponse or errorResponse, and onPageFinished and showResultAlert later read these to
 * choose the OK or KO alert. Each outcome also writes TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW, and
 * every UI call casts the PaymentView to WebViewPaymentActivity.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.Operation;
import com.lorlavan.tpvvinapplibrary.RequestProcessor;
import com.lorlavan.tpvvinapplibrary.ResultResponse;
import com.lorlavan.tpvvinapplibrary.TPVV;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.TPVVConstants;
import com.lorlavan.tpvvinapplibrary.extras.ExtraParamsCodec;
import com.lorlavan.tpvvinapplibrary.payment.PaymentRequest;
import com.lorlavan.tpvvinapplibrary.payment.ResultRequest;
import com.lorlavan.tpvvinapplibrary.response.ResponseData;
import com.lorlavan.tpvvinapplibrary.webview.ErrorMessageCallback;

public final class WebViewPaymentClient implements TPVVWebViewClient.Listener {
    public final PaymentView activity;
    /**
     * Computed once, when the client is created, with the same placeholder fallback as
     * PaymentRequest; configuration changes made afterwards are not seen.
     */
    public final String urlOk = TPVVConfiguration.getUrlOK() != null ? TPVVConfiguration.getUrlOK() : "REDIR_URL_OK";
    public final String urlKo = TPVVConfiguration.getUrlKO() != null ? TPVVConfiguration.getUrlKO() : "REDIR_URL_KO";
    public final PaymentRequest paymentTask;
    public final RequestProcessor requestProcessor;
    public final ResultRequest request;
    /**
     * Both outcome fields stay null until a ResultRequest callback in handleUrl sets one.
     */
    public ErrorResponse errorResponse = null;
    public ResultResponse resultResponse = null;
    public Boolean finishedFlag = Boolean.FALSE;

    public WebViewPaymentClient(PaymentView activity, ResultRequest request, PaymentRequest task, RequestProcessor requestProcessor) {
        this.activity = activity;
        this.request = request;
        this.paymentTask = task;
        this.requestProcessor = requestProcessor;
    }

    /**
     * Matching is by substring, so any URL that contains either marker anywhere triggers result
     * processing; all other URLs are ignored.
     */
    public final void handleUrl(final String url) {
        ResultRequest.UrlInput input = new ResultRequest.UrlInput(url);
        if (url.contains(urlOk) || url.contains(urlKo)) {

            requestProcessor.process(request, input, new Operation.OperationCallback<ResultRequest.ResultOutput>() {
                @Override
                public void onSuccess(ResultRequest.ResultOutput output) {
                    resultResponse = createResultResponse(output.data);
                    TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = true;
                    // resultResponse is always a fresh object here, so redirection depends on the
                    // raw urlOK being configured and redirection being enabled. The placeholder
                    // fallback never counts as configured.
                    if (resultResponse != null && TPVVConfiguration.getUrlOK() != null && TPVVConfiguration.isEnableRedirection()) {
                        // With redirection, the flag is cleared and the matched URL is loaded
                        // again in the web view instead of the screen closing.
                        TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = false;
                        ((WebViewPaymentActivity) activity).webView.loadUrl(url);
                    } else {
                        // Otherwise the activity is finished first and the merchant callback is
                        // told afterwards; any exception from the callback is swallowed.
                        TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = true;
                        ((WebViewPaymentActivity) activity).finish();
                        try {
                            TPVV.mCallback.paymentResultOK(resultResponse);
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }
                }

                @Override
                public void onFailure(ResultRequest.ResultOutput r) {
                    errorResponse = r.error;
                    TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = true;
                    // Redirection on failure also needs a non-null error; without one, the screen
                    // finishes and paymentResultKO receives null.
                    if (errorResponse != null && TPVVConfiguration.getUrlKO() != null && TPVVConfiguration.isEnableRedirection()) {
                        TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = false;
                        ((WebViewPaymentActivity) activity).webView.loadUrl(url);
                    } else {
                        TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = true;
                        ((WebViewPaymentActivity) activity).finish();
                        try {
                            TPVV.mCallback.paymentResultKO(r.error);
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }
                }
            });
        }
    }

    /**
     * Copies each ResponseData field into a ResultResponse and turns the parsed extraParams back
     * into a string with ExtraParamsCodec. data must not be null, since its getters are called
     * directly.
     */
    private ResultResponse createResultResponse(ResponseData data) {
        ResultResponse result = new ResultResponse();
        result.setDate(data.getDate());
        result.setHour(data.getHour());
        result.setSecurePayment(data.getSecurePayment());
        result.setAmount(data.getAmount());
        result.setCurrency(data.getCurrency());
        result.setOrder(data.getOrder());
        result.setMerchantCode(data.getMerchantCode());
        result.setTerminal(data.getTerminal());
        result.setResponseCode(data.getResponseCode());
        result.setTransactionType(data.getTransactionType());
        result.setMerchantData(data.getMerchantData());
        result.setAuthorisationCode(data.getAuthorisationCode());
        result.setCardNumber(data.getCardNumber());
        result.setExpiryDate(data.getExpiryDate());
        result.setIdentifier(data.getIdentifier());
        result.setLanguage(data.getLanguage());
        result.setCardCountry(data.getCardCountry());
        result.setCardBrand(data.getCardBrand());
        result.setSignature(data.getSignature());
        result.setExtraParams(ExtraParamsCodec.serialize(data.extraParams));
        return result;
    }

    /**
     * The OK alert wins when both outcomes are set. With neither set, or with alerts disabled,
     * nothing is shown. Color.parseColor throws IllegalArgumentException if the configured button
     * color cannot be parsed.
     */
    public final void showResultAlert() {
        if (TPVVConfiguration.isEnableResultAlert()) {
            if (resultResponse != null) {
                ((WebViewPaymentActivity) activity).showAlert(TPVVConfiguration.getResultAlertTextButtonOk(), TPVVConfiguration.getResultAlertTextOk(), Color.parseColor(TPVVConfiguration.getResultAlertButtonColor()));
            } else if (errorResponse != null) {
                ((WebViewPaymentActivity) activity).showAlert(TPVVConfiguration.getResultAlertTextButtonKo(), TPVVConfiguration.getResultAlertTextKo(), Color.parseColor(TPVVConfiguration.getResultAlertButtonColor()));
            }
        }
    }

    @Override
    public final void onPageFinished(WebView v) {

        ((WebViewPaymentActivity) activity).progressView.setVisibility(View.INVISIBLE);
        ((WebViewPaymentActivity) activity).webView.setVisibility(View.VISIBLE);

        // Same alert choice as showResultAlert, made every time a page finishes loading, so a
        // reloaded result page shows the alert once it is visible.
        if (TPVVConfiguration.isEnableResultAlert()) {
            if (resultResponse != null) {
                ((WebViewPaymentActivity) activity).showAlert(TPVVConfiguration.getResultAlertTextButtonOk(), TPVVConfiguration.getResultAlertTextOk(), Color.parseColor(TPVVConfiguration.getResultAlertButtonColor()));
            } else if (errorResponse != null) {
                ((WebViewPaymentActivity) activity).showAlert(TPVVConfiguration.getResultAlertTextButtonKo(), TPVVConfiguration.getResultAlertTextKo(), Color.parseColor(TPVVConfiguration.getResultAlertButtonColor()));
            }
        }

        // Reads the HTML of the loaded page
        String javascriptCode = "(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();";

        // WebView delivers the script result to ErrorMessageCallback as a JSON-encoded string; the
        // callback also receives this client.
        v.evaluateJavascript(javascriptCode, new ErrorMessageCallback(this));
    }
}
