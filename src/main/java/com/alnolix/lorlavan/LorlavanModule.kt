/*
 * Exposes two payment calls to JavaScript as the native module Lorlavan. Each call first writes
 * the payment library's global configuration: license, environment, merchant code, terminal,
 * currency, merchant URL and payment method. It then opens a web view payment. The outcome reaches
 * the caller's promise through a BizumResult built for that call. Because the configuration is
 * shared, each call sets all seven values itself rather than relying on values an earlier call
 * left behind.
 */
package com.alnolix.lorlavan

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.lorlavan.tpvvinapplibrary.IPaymentResult
import com.lorlavan.tpvvinapplibrary.TPVV
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration
import com.alnolix.R

class LorlavanModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    private val reContext: ReactApplicationContext
    /**
     * Overwritten by every payment call. Each result handler holds its own promise, so a second
     * call does not redirect the first call's outcome.
     */
    private lateinit var mPromise: Promise

    override fun getName(): String {
        return NAME
    }

    @ReactMethod
    fun payWithBizum(options: ReadableMap, promise: Promise) {
        mPromise = promise
        val identifier = options.getString("orderID")
        val merchantURL = options.getString("merchantURL")
        configureBizum()
        TPVVConfiguration.setPaymentMethods("z")
        TPVVConfiguration.setMerchantUrl(merchantURL)
        val amount = options.getDouble("amount")
        val result: IPaymentResult = BizumResult(mPromise)
        TPVV.doWebViewPayment(
            reContext,
            identifier,
            amount,
            "0",
            null,
            "",
            null,
            result
        )
    }

    @ReactMethod
    fun payWithCard(options: ReadableMap, promise: Promise) {
        mPromise = promise
        val identifier = options.getString("orderID")
        val func = options.getString("func")
        val terminal = options.getString("terminal")
        val currency = options.getString("currency")
        val merchantURL = options.getString("merchantURL")
        val appPackage = reContext.getPackageName()
        TPVVConfiguration.setLicense(reContext.getString(R.string.lorlavan_license))
        // Any package name that contains the substring dev selects environment 3, and every other
        // package selects 2. configureBizum applies the same rule.
        if (appPackage.contains("dev")) {
            TPVVConfiguration.setEnvironment("3")
        } else {
            TPVVConfiguration.setEnvironment("2")
        }
        TPVVConfiguration.setFuc(func)
        TPVVConfiguration.setTerminal(terminal)
        TPVVConfiguration.setCurrency(currency)
        TPVVConfiguration.setMerchantUrl(merchantURL)
        TPVVConfiguration.setPaymentMethods("T")
        val amount = options.getDouble("amount")
        // Card payments also report through BizumResult, so a successful card payment resolves
        // with type BIZUM.
        val result: IPaymentResult = BizumResult(mPromise)
        TPVV.doWebViewPayment(
            reContext,
            identifier,
            amount,
            "1",
            null,
            "",
            null,
            result
        )
    }

    /**
     * Sets the Bizum license and applies the same environment rule as payWithCard. Unlike
     * payWithCard, it uses a fixed merchant code, terminal and currency instead of values read
     * from options.
     */
    private fun configureBizum() {
        val license = reContext.getString(R.string.bizum_license)
        val appPackage = reContext.getPackageName()
        TPVVConfiguration.setLicense(license)
        if (appPackage.contains("dev")) {
            TPVVConfiguration.setEnvironment("3")
        } else {
            TPVVConfiguration.setEnvironment("2")
        }
        TPVVConfiguration.setFuc("YOUR_MERCHANT_FUC")
        TPVVConfiguration.setTerminal("001")
        TPVVConfiguration.setCurrency("978")
    }

    companion object {
        const val NAME = "Lorlavan"
    }

    init {
        this.reContext = reactContext
    }
}
