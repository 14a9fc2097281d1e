/*
 * Builds the payment request for the gateway's signature endpoint from the static
 * TPVVConfiguration values, then hands it to the Gateway's apiCall together with a
 * PaymentRequestListener. execute copies the mandatory fields into RequestParams, adds each
 * optional field only when it is configured, and wraps them in a RequestBody. That body is then
 * either encoded through ExtraParamsCodec or serialized to JSON and hashed with the license into a
 * SignedPayload. Mapping and hashing failures go to the same listener and stop before any network
 * call. PaymentResult carries either the raw response bytes or an ErrorResponse.
 */
package com.lorlavan.tpvvinapplibrary.payment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.Operation;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.api.Gateway;
import com.lorlavan.tpvvinapplibrary.crypto.Hasher;
import com.lorlavan.tpvvinapplibrary.extras.ExtraParamsCodec;
import com.lorlavan.tpvvinapplibrary.params.RequestBody;
import com.lorlavan.tpvvinapplibrary.params.RequestParams;
import com.lorlavan.tpvvinapplibrary.signature.SignedPayload;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operation whose RequestInput carries nothing; every value sent comes from TPVVConfiguration at
 * the moment execute runs.
 */
public final class PaymentRequest extends Operation<PaymentRequest.RequestInput, PaymentRequest.PaymentResult> {
    /**
     * Its apiCall performs the HTTP call that ends execute.
     */
    public final Gateway client;

    public PaymentRequest(Gateway client){
        this.client = client;
    }

    @Override
    public final void execute(RequestInput input) {
        RequestParams requestData = new RequestParams();

        requestData.setFuc(TPVVConfiguration.getFuc());

        requestData.setOperationType(TPVVConfiguration.getOperationType());

        requestData.setTerminal(TPVVConfiguration.getTerminal());
        // Unset redirect URLs fall back to the literal markers REDIR_URL_OK and REDIR_URL_KO.
        // WebViewPaymentClient applies the same fallback when matching loaded URLs, so both places
        // must keep these strings identical.
        requestData.setUrlOK(TPVVConfiguration.getUrlOK() != null ? TPVVConfiguration.getUrlOK() : "REDIR_URL_OK");
        requestData.setUrlKO(TPVVConfiguration.getUrlKO() != null ? TPVVConfiguration.getUrlKO() : "REDIR_URL_KO");
        requestData.setAmount(TPVVConfiguration.getAmount());
        requestData.setCurrency(TPVVConfiguration.getCurrency());
        requestData.setOrder(TPVVConfiguration.getOrder());
        JSONObject request = null;
        // A non-null extraParams later selects the ExtraParamsCodec body (unsigned) instead of
        // hashing the parameters here.
        if (TPVVConfiguration.getExtraParams() != null) {
            requestData.extraParams = ExtraParamsCodec.parse(TPVVConfiguration.getExtraParams());
        } else {
            requestData.extraParams = null;
        }
        // Direct payment defaults to false. The block below overrides it only when extraParams
        // hold DS_MERCHANT_DIRECTPAYMENT equal to true or false in any letter case, so a value
        // such as yes leaves false in place.
        requestData.setDirectPayment("false");

        if (TPVVConfiguration.getExtraParams() != null) {
            try {
                // A missing key, or extraParams that are not a JSON object, throws JSONException,
                // which is ignored so the default false stays.
                JSONObject json = new JSONObject(TPVVConfiguration.getExtraParams());
                String directPayment = json.getString("DS_MERCHANT_DIRECTPAYMENT").toLowerCase();

                if (directPayment.equals("false")) requestData.setDirectPayment("false");
                else if (directPayment.equals("true")) requestData.setDirectPayment("true");
            } catch (JSONException e) {
            }
        }

        // Each optional field below is set only when configured and is left untouched otherwise.
        if (TPVVConfiguration.getLanguage() != null)
            requestData.setLanguage(TPVVConfiguration.getLanguage());

        if (TPVVConfiguration.getMerchantUrl() != null)
            requestData.setMerchantUrl(TPVVConfiguration.getMerchantUrl());

        if (TPVVConfiguration.getMerchantDescriptor() != null)
            requestData.setMerchantDescriptor(TPVVConfiguration.getMerchantDescriptor());

        if (TPVVConfiguration.getGroup() != null)
            requestData.setGroup(TPVVConfiguration.getGroup());

        if (TPVVConfiguration.getIdentifier() != null)
            requestData.setIdentifier(TPVVConfiguration.getIdentifier());

        if (TPVVConfiguration.getPaymentMethods() != null)
            requestData.setPaymentMethods(TPVVConfiguration.getPaymentMethods());

        if (TPVVConfiguration.getMerchantName() != null)
            requestData.setMerchantName(TPVVConfiguration.getMerchantName());

        if (TPVVConfiguration.getMerchantData() != null)
            requestData.setMerchantData(TPVVConfiguration.getMerchantData());

        if (TPVVConfiguration.getTitular() != null)
            requestData.setTitular(TPVVConfiguration.getTitular());

        if (TPVVConfiguration.getDescription() != null)
            requestData.setDescription(TPVVConfiguration.getDescription());

        RequestBody body = new RequestBody();
        body.setParameters(requestData);
        body.setTerminal(TPVVConfiguration.getTerminal());
        body.setFuc(TPVVConfiguration.getFuc());

        // The app's package name is sent as the bundle.
        body.setBundle(TPVVConfiguration.getPackageName());

        // Created before serialization so mapping and signature errors reach the same listener
        // that would receive the network result.
        PaymentRequestListener listener = new PaymentRequestListener(this);

        try {
            if (body.getParameters().extraParams != null) {
                request = ExtraParamsCodec.toJsonObject(body.toMap());
            } else {
                Gson gson = new GsonBuilder().create();
                String bodyJson = GsonInstrumentation.toJson(gson, body, RequestBody.class);
                // The Gson output is reparsed and rendered by JSONObject. That one rendering is
                // both hashed and placed in the payload, so the signed text and the transmitted
                // parameters are the same string.
                JSONObject parameters = new JSONObject(bodyJson);
                String parametersJson = JSONObjectInstrumentation.toString(parameters);

                // Signs the serialized parameters together with the merchant license
                StringBuilder builder = new StringBuilder();
                builder.append(parametersJson).append(TPVVConfiguration.getLicense());
                String signature = Hasher.hash(builder.toString());
                SignedPayload payload = new SignedPayload(signature, parametersJson);

                Gson payloadGson = new GsonBuilder().create();
                String payloadJson = GsonInstrumentation.toJson(payloadGson, payload, SignedPayload.class);
                request = new JSONObject(payloadJson);
            }
        } catch (JSONException e) {
            // Both error paths use code 5548 and return before a URL is chosen, so no request is
            // sent.
            listener.onError(new ErrorResponse("5548", "MAPPING_ERROR"));
            return;
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            listener.onError(new ErrorResponse("5548", "ENCRYPTION_SIGNATURE_ERROR"));
            return;
        }

        // The values 3, 2, 1 and 0 each select one host. Any other value, including null, yields
        // an empty URL, which is still passed to apiCall.
        String environment = TPVVConfiguration.getEnvironment();
        // Signature endpoint for the configured environment
        String url = "3".equals(environment) ? "https://test.gateway.example:25443/sis/virtualControllerV2/generaFirmaPagoVirtual"
                : "2".equals(environment) ? "https://live.gateway.example/sis/virtualControllerV2/generaFirmaPagoVirtual"
                : "1".equals(environment) ? "https://integration.gateway.example:25443/sis/virtualControllerV2/generaFirmaPagoVirtual"
                : "0".equals(environment) ? "https://dev.gateway.example/sis/virtualControllerV2/generaFirmaPagoVirtual" : "";
        client.apiCall.execute(url, request, listener);
    }

    public static final class RequestInput implements Operation.OperationInput {
    }
    /**
     * Only one of responseBody or error is filled, depending on which constructor was used; the
     * other stays null.
     */
    public static final class PaymentResult implements Operation.OperationOutput {
        public ErrorResponse error;
        public byte[] responseBody;

        public PaymentResult(byte[] data) {
            this.responseBody = data;
        }

        public PaymentResult(ErrorResponse error) {
            this.error = error;
        }
    }
}
