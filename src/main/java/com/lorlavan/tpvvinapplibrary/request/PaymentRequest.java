/*
 * Builds and sends one payment call to the gateway. execute takes card data from a PaymentInput
 * and reads most other request values from the static TPVVConfiguration at call time. It fills a
 * RequestParams inside a RequestBody, turns that into a JSON body, picks the endpoint from the
 * configured environment, and hands body and a ResponseListener to the Gateway's apiCall. The
 * gateway's answer, or a local build error, reaches the caller through that ResponseListener as a
 * PaymentResult, so configuration must be complete before execute runs.
 */
package com.lorlavan.tpvvinapplibrary.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.Operation;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.extras.ExtraParamsCodec;
import com.lorlavan.tpvvinapplibrary.crypto.Hasher;
import com.lorlavan.tpvvinapplibrary.params.RequestParams;
import com.lorlavan.tpvvinapplibrary.params.RequestBody;
import com.lorlavan.tpvvinapplibrary.api.Gateway;
import com.lorlavan.tpvvinapplibrary.model.RequestData;
import com.lorlavan.tpvvinapplibrary.signature.SignedPayload;
import com.lorlavan.tpvvinapplibrary.response.ResponseData;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que implementa la llamada al servicio
 */
public final class PaymentRequest extends Operation {

    /**
     * Gateway whose apiCall receives the URL, body and listener as the last step of execute.
     */
    public final Gateway service;

    public PaymentRequest(Gateway service) {
        this.service = service;
    }
    /**
     * True only for a decimal code from 0 to 99 inclusive: "00" parses to 0 and passes, "100"
     * fails, null returns false, and a non-numeric string makes parseInt throw
     * NumberFormatException.
     */
    public static Boolean isValidCode(PaymentRequest paymentRequest, String code) {
        if (code != null) {
            int numCode = Integer.parseInt(code);
            return numCode >= 0 && numCode <= 99;
        }else{
            return false;
        }
    }


    /**
     * Carries the card data for execute, which casts its input to this type, so passing any other
     * OperationInput raises ClassCastException.
     */
    public static final class PaymentInput implements OperationInput {

        public RequestData data;

        public PaymentInput(RequestData data) {
            this.data = data;
        }

    }


/**
 * Holds one of two outcomes: the constructor chosen sets either response or error and leaves the
 * other null.
 */
public static final class PaymentResult implements Operation.OperationOutput{

    public ResponseData response;
    public ErrorResponse error;

    public PaymentResult(ResponseData data) {
        this.response = data;
    }

    public PaymentResult(ErrorResponse data) {
        this.error = data;
    }
}

    @Override
    public final void execute(final OperationInput input) {
        PaymentInput paymentInput = (PaymentInput) input;
        RequestData data = paymentInput.data;
        RequestBody form = new RequestBody();
        RequestParams fields = new RequestParams();
        // Los datos de la tarjeta solo se envian si el identificador es requerido o no existe
        if (TPVVConfiguration.getIdentifier() != null && TPVVConfiguration.getIdentifier().equals("REQUIRED")
                || TPVVConfiguration.getIdentifier() == null) {
            // Because && binds tighter than ||, the condition reads (identifier non-null and equal
            // to "REQUIRED") or identifier null; any other identifier leaves card number, expiry
            // and CVV unset.
            fields.setCardNumber(data.cardNumber);
            fields.setExpiryDate(data.expiryDate);
            fields.setCvv(data.cvv);
        }
        fields.setFuc(TPVVConfiguration.getFuc());
        fields.setTerminal(TPVVConfiguration.getTerminal());
        fields.setOrder(TPVVConfiguration.getOrder());
        fields.setOperationType(TPVVConfiguration.getOperationType());
        fields.setAmount(TPVVConfiguration.getAmount());
        fields.setIdentifier(TPVVConfiguration.getIdentifier());
        fields.setDescription(TPVVConfiguration.getDescription());
        fields.setGroup(TPVVConfiguration.getGroup());
        fields.setCurrency(TPVVConfiguration.getCurrency());
        fields.setAccountType(TPVVConfiguration.getAccountType());
        fields.setMerchantUrl(TPVVConfiguration.getMerchantUrl());
        fields.setUrlOK(TPVVConfiguration.getUrlOK());
        fields.setUrlKO(TPVVConfiguration.getUrlKO());
        fields.setLanguage(TPVVConfiguration.getLanguage());
        fields.setPaymentMethods(TPVVConfiguration.getPaymentMethods());
        fields.setMerchantName(TPVVConfiguration.getMerchantName());
        fields.setTitular(TPVVConfiguration.getTitular());
        fields.setMerchantDescriptor(TPVVConfiguration.getMerchantDescriptor());
        fields.setModule(TPVVConfiguration.getModule());
        fields.setMerchantData(TPVVConfiguration.getMerchantData());
        fields.setPrepaidCard(TPVVConfiguration.getPrepaidCard());
        fields.setPartialPayment(TPVVConfiguration.getPartialPayment());
        fields.setSumTotal(TPVVConfiguration.getSumTotal());
        fields.setShippingAddressPyp(TPVVConfiguration.getShippingAddressPyp());
        fields.setTaxReference(TPVVConfiguration.getTaxReference());
        // Direct payment defaults to "true"; the extra params below may switch it to "false".
        fields.setDirectPayment("true");
        String extraParams = TPVVConfiguration.getExtraParams();
        JSONObject body = null;
        if (extraParams != null) {
            // A non-null parsed result here later selects the unsigned map body instead of the
            // signed one.
            fields.extraParams = ExtraParamsCodec.parse(extraParams);
            try {
                // Only the value "false", compared case-insensitively so "FALSE" counts, turns
                // direct payment off; a missing key throws JSONException, which is caught and
                // leaves "true".
                if (new JSONObject(extraParams).getString("DS_MERCHANT_DIRECTPAYMENT").toLowerCase().equals("false")) {
                    fields.setDirectPayment("false");
                } else {
                    fields.setDirectPayment("true");
                }
            } catch (JSONException e) {
                // Sin DS_MERCHANT_DIRECTPAYMENT se mantiene el valor por defecto
            }
        }
        form.setParameters(fields);
        form.setBundle(TPVVConfiguration.getPackageName());
        // The listener is built before serialization so build failures are reported through the
        // same path as gateway errors.
        ResponseListener listener = new ResponseListener(this);
        try {
            // With extra params, the body is the flat string map from RequestBody.toMap, with
            // parametros encoded by ExtraParamsCodec, converted to JSON and sent without a
            // signature.
            if (form.getParameters().extraParams != null) {
                body = ExtraParamsCodec.toJsonObject(form.toMap());
            } else {
                Gson formGson = new GsonBuilder().create();
                String formJson = formGson.toJson(form, RequestBody.class);
                // Reparsing the Gson output into a JSONObject and printing it back fixes the exact
                // text that is both hashed and sent as params, so the signature covers the same
                // string the body carries.
                JSONObject formObject = new JSONObject(formJson);
                String params = formObject.toString();
                // Firma: hash de los parametros concatenados con la licencia
                StringBuilder builder = new StringBuilder();
                builder.append(params).append(TPVVConfiguration.getLicense());
                // For params text P and license L the signature is hash(P + L); the hash and P are
                // wrapped in a SignedPayload and serialized as the body.
                String signature = Hasher.hash(builder.toString());
                SignedPayload payload = new SignedPayload(signature, params);
                Gson payloadGson = new GsonBuilder().create();
                String payloadJson = payloadGson.toJson(payload, SignedPayload.class);
                body = new JSONObject(payloadJson);
            }
        } catch (JSONException e) {
            // Both failure branches report code "5548" with different messages and return before
            // any network call.
            listener.onError(new ErrorResponse("5548", "MAPPING_ERROR"));
            return;
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            listener.onError(new ErrorResponse("5548", "ENCRYPTION_SIGNATURE_ERROR"));
            return;
        }
        // URL del servicio segun el entorno configurado
        String environment = TPVVConfiguration.getEnvironment();
        // Environments "3", "2", "1" and "0" each map to their own host; any other value,
        // including null, gives an empty URL, which is still passed to apiCall.
        String url = "3".equals(environment) ? "https://sis-t.gateway.example:25443/sis/virtualControllerV2/pagoVirtual"
                : "2".equals(environment) ? "https://sis.gateway.example/sis/virtualControllerV2/pagoVirtual"
                : "1".equals(environment) ? "https://sis-i.gateway.example:25443/sis/virtualControllerV2/pagoVirtual"
                : "0".equals(environment) ? "https://sis-d.gateway.example/sis/virtualControllerV2/pagoVirtual" : "";
        // The outcome comes back through the listener's onSuccess or onError.
        service.apiCall.execute(url, body, listener);
    }

}
