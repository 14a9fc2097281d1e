/*
 * Holds the current payment's settings as static fields, so every reader in the process sees the
 * same values until something overwrites them. Public setters exist for ten of them; the rest are
 * package-visible fields that only classes in this package can write, and every value is read
 * through its public getter. WebViewPaymentActivity reads the environment when it is created, so
 * the environment has to be set before that screen starts.
 */
package com.lorlavan.tpvvinapplibrary;

/**
 * The values of the current payment, shared by the requests and the WebView. A value nothing sets
 * stays null (false for the two switches).
 */
public final class TPVVConfiguration {
    /**
     * Package-private and static: nothing keeps them per payment, so a value left from an earlier
     * payment stays until it is replaced.
     */
    static String license, environment, fuc, terminal, currency, merchantUrl, paymentMethods, order, operationType,
            identifier, description, extraParams, accountType, group, language, merchantData, merchantDescriptor,
            merchantName, module, packageName, partialPayment, prepaidCard, shippingAddressPyp, sumTotal,
            taxReference, titular, urlOK, urlKO, resultAlertButtonColor, resultAlertTextButtonOk,
            resultAlertTextButtonKo, resultAlertTextOk, resultAlertTextKo;
    /**
     * A primitive, so it is 0.0 until setAmount runs, and it is never null.
     */
    static double amount;
    /**
     * No setter here; they stay false unless code in this package assigns them.
     */
    static boolean enableRedirection, enableResultAlert;

    /**
     * Each setter stores the value as given, null or empty included, with no check.
     */
    public static void setLicense(String value) { license = value; }
    /**
     * WebViewPaymentActivity maps "0" to "3" to a payment page; any other value, or none, gives it
     * an empty URL.
     */
    public static void setEnvironment(String value) { environment = value; }
    public static void setFuc(String value) { fuc = value; }
    public static void setTerminal(String value) { terminal = value; }
    public static void setCurrency(String value) { currency = value; }
    public static void setMerchantUrl(String value) { merchantUrl = value; }
    public static void setPaymentMethods(String value) { paymentMethods = value; }
    public static void setOrder(String value) { order = value; }
    public static void setAmount(double value) { amount = value; }
    public static void setOperationType(String value) { operationType = value; }

    /**
     * Getters return the live static value, so a later setter call changes what every later read
     * gets.
     */
    public static String getLicense() { return license; }
    public static String getEnvironment() { return environment; }
    public static String getFuc() { return fuc; }
    public static String getTerminal() { return terminal; }
    public static String getCurrency() { return currency; }
    public static String getMerchantUrl() { return merchantUrl; }
    public static String getPaymentMethods() { return paymentMethods; }
    public static String getOrder() { return order; }
    public static double getAmount() { return amount; }
    public static String getOperationType() { return operationType; }
    public static String getIdentifier() { return identifier; }
    public static String getDescription() { return description; }
    public static String getExtraParams() { return extraParams; }
    public static String getAccountType() { return accountType; }
    public static String getGroup() { return group; }
    public static String getLanguage() { return language; }
    public static String getMerchantData() { return merchantData; }
    public static String getMerchantDescriptor() { return merchantDescriptor; }
    public static String getMerchantName() { return merchantName; }
    public static String getModule() { return module; }
    public static String getPackageName() { return packageName; }
    public static String getPartialPayment() { return partialPayment; }
    public static String getPrepaidCard() { return prepaidCard; }
    public static String getShippingAddressPyp() { return shippingAddressPyp; }
    public static String getSumTotal() { return sumTotal; }
    public static String getTaxReference() { return taxReference; }
    public static String getTitular() { return titular; }
    public static String getUrlOK() { return urlOK; }
    public static String getUrlKO() { return urlKO; }
    public static String getResultAlertButtonColor() { return resultAlertButtonColor; }
    public static String getResultAlertTextButtonOk() { return resultAlertTextButtonOk; }
    public static String getResultAlertTextButtonKo() { return resultAlertTextButtonKo; }
    public static String getResultAlertTextOk() { return resultAlertTextOk; }
    public static String getResultAlertTextKo() { return resultAlertTextKo; }
    public static boolean isEnableRedirection() { return enableRedirection; }
    public static boolean isEnableResultAlert() { return enableResultAlert; }
}
