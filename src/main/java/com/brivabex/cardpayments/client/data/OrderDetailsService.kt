/*
 * Declares the Retrofit calls on one order, each keyed by the order's public id in the path. They
 * cover reading the order, looking up a card's BIN for that order, and posting a card payment to
 * it.
 */
package com.brivabex.cardpayments.client.data

import com.brivabex.cardpayments.client.models.BinInfo
import com.brivabex.cardpayments.client.models.PaymentRequest
import com.brivabex.cardpayments.client.models.PaymentStatus
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The merchant API's order endpoints. */
internal interface OrderDetailsService {

    /**
     * Answers with raw JSON, the form that ClientMapper.toOrderDetails reads.
     */
    @GET("api/orders/{publicId}")
    fun getOrderDetails(@Path("publicId") orderPublicId: String): Call<JsonObject>

    @GET("api/orders/{publicId}/bins/{bin}")
    fun getBinInfo(@Path("publicId") orderPublicId: String, @Path("bin") bin: String): Call<BinInfo>

    @POST("api/orders/{publicId}/payments")
    fun pay(
        @Path("publicId") orderPublicId: String,
        @Body request: PaymentRequest.CardPaymentRequest
    ): Call<PaymentStatus>
}
