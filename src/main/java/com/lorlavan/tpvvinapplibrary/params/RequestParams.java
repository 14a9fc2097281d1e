/*
 * Collects the fields of one operation and flattens them, through Gson, into the text map that
 * getValues returns, with the merchant's extra params merged on top.
 */
package com.lorlavan.tpvvinapplibrary.params;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

/**
 * <p/>
 * Clase modelo de los parametros de la operacion
 */
public final class RequestParams {
    /**
     * Gson uses these field names as the map keys, since none is renamed, so renaming a field
     * changes the key that is sent.
     */
    private String cardNumber, expiryDate, cvv, fuc, terminal, order, operationType, identifier, description, group,
            currency, accountType, merchantUrl, urlOK, urlKO, language, paymentMethods, merchantName, titular,
            merchantDescriptor, module, merchantData, prepaidCard, partialPayment, sumTotal, shippingAddressPyp,
            taxReference, directPayment;
    /**
     * A primitive that Gson always writes, even when unset: getValues then holds "amount" as
     * "0.0", and setAmount(12.5) gives "12.5".
     */
    private double amount;

    /**
     * Parametros extra del comercio; se envian junto a los demas en getValues
     */
    public transient HashMap<String, String> extraParams;

    public void setCardNumber(String value) { cardNumber = value; }
    public void setExpiryDate(String value) { expiryDate = value; }
    public void setCvv(String value) { cvv = value; }
    public void setFuc(String value) { fuc = value; }
    public void setTerminal(String value) { terminal = value; }
    public void setOrder(String value) { order = value; }
    public void setOperationType(String value) { operationType = value; }
    public void setAmount(double value) { amount = value; }
    public void setIdentifier(String value) { identifier = value; }
    public void setDescription(String value) { description = value; }
    public void setGroup(String value) { group = value; }
    public void setCurrency(String value) { currency = value; }
    public void setAccountType(String value) { accountType = value; }
    public void setMerchantUrl(String value) { merchantUrl = value; }
    public void setUrlOK(String value) { urlOK = value; }
    public void setUrlKO(String value) { urlKO = value; }
    public void setLanguage(String value) { language = value; }
    public void setPaymentMethods(String value) { paymentMethods = value; }
    public void setMerchantName(String value) { merchantName = value; }
    public void setTitular(String value) { titular = value; }
    public void setMerchantDescriptor(String value) { merchantDescriptor = value; }
    public void setModule(String value) { module = value; }
    public void setMerchantData(String value) { merchantData = value; }
    public void setPrepaidCard(String value) { prepaidCard = value; }
    public void setPartialPayment(String value) { partialPayment = value; }
    public void setSumTotal(String value) { sumTotal = value; }
    public void setShippingAddressPyp(String value) { shippingAddressPyp = value; }
    public void setTaxReference(String value) { taxReference = value; }
    public void setDirectPayment(String value) { directPayment = value; }

    /**
     * The values that are set, as texts, with the extra params added.
     */
    public final HashMap<String, String> getValues() {
        // A new map on each call, so changing it does not touch this object.
        HashMap<String, String> values = new HashMap<>();
        // Gson leaves out null fields by default, and the transient extraParams as well, so only
        // the String fields that were set appear here, plus amount.
        for (Map.Entry<String, JsonElement> entry : new Gson().toJsonTree(this).getAsJsonObject().entrySet()) {
            // Every value left is a String or the double, both JSON primitives, so getAsString
            // gives their text.
            values.put(entry.getKey(), entry.getValue().getAsString());
        }
        // Added last, so an extra param whose key matches a field, such as "order", replaces that
        // field's value.
        if (extraParams != null) values.putAll(extraParams);
        return values;
    }
}
