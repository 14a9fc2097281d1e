package com.lorlavan.tpvvinapplibrary.model;

/**
 * Card data of a direct payment.
 */
public final class RequestData {
    public String cardNumber;
    public String expiryDate;
    public String cvv;
}
