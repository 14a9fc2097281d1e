package com.brivabex.revolutpay.api

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.brivabex.cardpayments.api.ApiResultProvider
import com.brivabex.cardpayments.api.Result
import com.brivabex.cardpayments.api.RevolutPaymentApi
import com.brivabex.cardpayments.client.OrderDetailsClient
import com.brivabex.cardpayments.client.factory.CallbackFactory
import com.brivabex.cardpayments.client.handler.OrderDetailsHandler
import com.brivabex.cardpayments.client.handler.PaymentErrorHandler
import com.brivabex.cardpayments.client.mapper.ClientMapper
import com.brivabex.cardpayments.client.models.OrderDetails
import com.brivabex.cardpayments.client.models.PaymentStatus
import com.brivabex.cardpayments.core.DefaultResultMapper
import com.brivabex.revolutpay.api.params.Customer
import com.brivabex.revolutpay.utils.DeviceInfo
import com.brivabex.revolutpayments.RevolutPayments

/** The Revolut Pay client; [init] it before each [pay]. */
class RevolutPay internal constructor() {

    private lateinit var environment: RevolutPayEnvironment
    private lateinit var returnUri: Uri
    private lateinit var merchantPublicKey: String
    private var requestShipping = false
    private lateinit var customer: Customer

    fun init(
        environment: RevolutPayEnvironment,
        returnUri: Uri,
        merchantPublicKey: String,
        requestShipping: Boolean,
        customer: Customer
    ) {
        this.environment = environment
        this.returnUri = returnUri
        this.merchantPublicKey = merchantPublicKey
        this.requestShipping = requestShipping
        this.customer = customer
    }

    /**
     * Opens the checkout of [paymentIntent] (the order's public id) in the paying app when it is
     * installed, else in the browser. The checkout sends the customer back to the return URI; when
     * [lifecycle] resumes after that, the order's state at the merchant API tells [callback] how it
     * ended.
     */
    fun pay(context: Context, paymentIntent: String, lifecycle: Lifecycle, callback: OrderResultCallback) {
        val checkout = Uri.parse(environment.checkoutUrl).buildUpon()
            .appendPath(paymentIntent)
            .appendQueryParameter("publicKey", merchantPublicKey)
            .appendQueryParameter("returnUri", returnUri.toString())
            .appendQueryParameter("requestShipping", requestShipping.toString())
        mapOf("name" to customer.name, "email" to customer.email, "phone" to customer.phone,
            "dateOfBirth" to customer.dateOfBirth, "country" to customer.country)
            .forEach { (key, value) -> if (!value.isNullOrEmpty()) checkout.appendQueryParameter(key, value) }
        val intent = Intent(Intent.ACTION_VIEW, checkout.build())
        if (DeviceInfo.isRevolutAppInstalled(context.packageManager)) {
            intent.setPackage(DeviceInfo.REVOLUT_PACKAGE)
        } else {
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
        }
        lifecycle.addObserver(object : LifecycleEventObserver {
            // Adding the observer replays the events up to the current state: only a resume
            // after a pause is the customer coming back.
            private var left = false

            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_PAUSE) left = true
                if (event != Lifecycle.Event.ON_RESUME || !left) return
                lifecycle.removeObserver(this)
                checkOrder(paymentIntent, callback)
            }
        })
        context.startActivity(intent)
    }

    private fun checkOrder(paymentIntent: String, callback: OrderResultCallback) {
        val service = RevolutPaymentApi.merchantApi(environment.merchantApi.baseUrl, merchantPublicKey)
        val handler = object : OrderDetailsHandler, PaymentErrorHandler {
            // The order counts as paid in the states a card payment counts as authorised.
            override fun onOrderDetailsFetched(orderDetails: OrderDetails) {
                val mapper = DefaultResultMapper(ApiResultProvider())
                val state = orderDetails.state
                if (mapper.fromState(mapper.parseState(state), PaymentStatus(state, null, null)) == Result.Authorised) {
                    callback.onOrderCompleted()
                } else {
                    callback.onOrderFailed(IllegalStateException("Order not completed: $state"))
                }
            }

            override fun handleError(throwable: Throwable) = callback.onOrderFailed(throwable)
        }
        OrderDetailsClient(service, ClientMapper(), handler, CallbackFactory()).fetchOrderDetails(paymentIntent, handler)
    }
}

private val revolutPay = RevolutPay()

/** The one Revolut Pay client of the app. */
fun RevolutPayments.getRevolutPay(): RevolutPay = revolutPay
