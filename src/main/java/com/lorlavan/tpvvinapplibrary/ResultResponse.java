/*
 * Holds the fields of an authorised payment as plain strings, each set through its own setter.
 * Values are stored as given, with no parsing, conversion or checking in this class.
 */
package com.lorlavan.tpvvinapplibrary;

/**
 * Result of an authorised payment, copied from the data the OK redirect carries.
 */
public final class ResultResponse {
    /**
     * Every value stays a string, so amount keeps its text form rather than a number. A field that
     * is never set stays null.
     */
    private String date, hour, securePayment, amount, currency, order, merchantCode, terminal, responseCode,
            transactionType, merchantData, authorisationCode, cardNumber, expiryDate, identifier, language,
            cardCountry, cardBrand, signature, extraParams;

    /**
     * Date and hour are kept as two separate strings, not combined into one timestamp.
     */
    public void setDate(String date) { this.date = date; }
    public void setHour(String hour) { this.hour = hour; }
    public void setSecurePayment(String securePayment) { this.securePayment = securePayment; }
    public void setAmount(String amount) { this.amount = amount; }
    public void setCurrency(String currency) { this.currency = currency; }
    public void setOrder(String order) { this.order = order; }
    public void setMerchantCode(String merchantCode) { this.merchantCode = merchantCode; }
    public void setTerminal(String terminal) { this.terminal = terminal; }
    public void setResponseCode(String responseCode) { this.responseCode = responseCode; }
    public void setTransactionType(String transactionType) { this.transactionType = transactionType; }
    public void setMerchantData(String merchantData) { this.merchantData = merchantData; }
    public void setAuthorisationCode(String authorisationCode) { this.authorisationCode = authorisationCode; }
    /**
     * The card number is stored exactly as passed in.
     */
    public void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }
    public void setExpiryDate(String expiryDate) { this.expiryDate = expiryDate; }
    public void setIdentifier(String identifier) { this.identifier = identifier; }
    public void setLanguage(String language) { this.language = language; }
    public void setCardCountry(String cardCountry) { this.cardCountry = cardCountry; }
    public void setCardBrand(String cardBrand) { this.cardBrand = cardBrand; }
    /**
     * The signature is stored as given; this class does nothing with it.
     */
    public void setSignature(String signature) { this.signature = signature; }
    public void setExtraParams(String extraParams) { this.extraParams = extraParams; }
}
