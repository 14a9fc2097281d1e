/*
 * Target that Gson fills from the server's response data; every value is kept as text, and the
 * getters only read.
 */
package com.lorlavan.tpvvinapplibrary.response;

import java.util.HashMap;

/**
 * Clase modelo de los datos de respuesta ("datosRespuesta") del servidor.
 */
public final class ResponseData {
    /**
     * Gson matches JSON keys to these names, and a key that is absent leaves its field null.
     * ResultRequest parses responseCode as an integer, so there it must be numeric text, and
     * PaymentRequestListener sends resultData and signature as the form's "datos" and "firma".
     */
    private String date, hour, securePayment, amount, currency, order, merchantCode, terminal, responseCode,
            transactionType, merchantData, authorisationCode, cardNumber, expiryDate, identifier, language,
            cardCountry, cardBrand, signature, resultCode, resultData;

    /**
     * Public and mutable; filled only when the JSON carries an object of that name.
     */
    public HashMap<String, String> extraParams;

    public String getDate() { return date; }
    public String getHour() { return hour; }
    public String getSecurePayment() { return securePayment; }
    public String getAmount() { return amount; }
    public String getCurrency() { return currency; }
    public String getOrder() { return order; }
    public String getMerchantCode() { return merchantCode; }
    public String getTerminal() { return terminal; }
    public String getResponseCode() { return responseCode; }
    public String getTransactionType() { return transactionType; }
    public String getMerchantData() { return merchantData; }
    public String getAuthorisationCode() { return authorisationCode; }
    public String getCardNumber() { return cardNumber; }
    public String getExpiryDate() { return expiryDate; }
    public String getIdentifier() { return identifier; }
    public String getLanguage() { return language; }
    public String getCardCountry() { return cardCountry; }
    public String getCardBrand() { return cardBrand; }
    public String getSignature() { return signature; }
    public String getResultCode() { return resultCode; }
    public String getResultData() { return resultData; }
}
