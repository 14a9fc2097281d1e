package com.brivabex.revolutpay.api

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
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
     * installed, else in the browser. The checkout sends the customer back to the return URI.
     */
    fun pay(context: Context, paymentIntent: String, lifecycle: Lifecycle, callback: OrderResultCallback) {
        val checkout = Uri.parse(CHECKOUT_URLS.getValue(environment)).buildUpon()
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
        context.startActivity(intent)
    }

    private companion object {
        val CHECKOUT_URLS = mapOf(
            RevolutPayEnvironment.SANDBOX to "https://sandbox-checkout.revpay.example/pay",
            RevolutPayEnvironment.MAIN to "https://checkout.revpay.example/pay"
        )
    }
}

private val revolutPay = RevolutPay()

/** The one Revolut Pay client of the app. */
fun RevolutPayments.getRevolutPay(): RevolutPay = revolutPay
