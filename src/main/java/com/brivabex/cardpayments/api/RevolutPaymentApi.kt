/*
 * Holds the settings every card payment uses and builds the intents to and from the card payment
 * screen. init must run before merchantApi is called with its default arguments or a payment is
 * made, because both read the lateinit fields. CardPaymentActivity takes the order id and
 * configuration from the extras named here, builds its service with merchantApi and returns a
 * Result under EXTRA_RESULT. mapIntentToResult then reads that Result back.
 */
package com.brivabex.cardpayments.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.brivabex.cardpayments.cardpayment.CardPaymentActivity
import com.brivabex.cardpayments.client.data.OrderDetailsService
import com.brivabex.cardpayments.core.api.AddressParams
import com.brivabex.cardpayments.core.api.UserType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.Serializable

object RevolutPaymentApi {

    internal const val EXTRA_ORDER_PUBLIC_ID = "orderPublicId"
    internal const val EXTRA_CONFIGURATION = "configuration"
    internal const val EXTRA_RESULT = "result"

    /**
     * Reading this before init throws UninitializedPropertyAccessException; the setter is private,
     * so only init sets it.
     */
    internal lateinit var environment: Environment
        private set
    private lateinit var publicToken: String

    fun init(environment: Environment, publicToken: String) {
        this.environment = environment
        this.publicToken = publicToken
    }

    /**
     * The configuration can travel in the intent because Configuration is Serializable.
     */
    fun buildCardPaymentIntent(
        context: Context,
        orderPublicId: String,
        configuration: Configuration.CardPayment
    ): Intent =
        Intent(context, CardPaymentActivity::class.java)
            .putExtra(EXTRA_ORDER_PUBLIC_ID, orderPublicId)
            .putExtra(EXTRA_CONFIGURATION, configuration)

    /**
     * Only the card payment screen finishes with RESULT_OK and a Result; any other intent gives null.
     */
    fun mapIntentToResult(resultCode: Int, intent: Intent?): Result? =
        if (resultCode == Activity.RESULT_OK) intent?.getSerializableExtra(EXTRA_RESULT) as? Result else null

    /**
     * The merchant API at [baseUrl] (the environment set by init unless given), called with [token]
     * (the public token unless given). Answers come back on the main thread.
     */
    internal fun merchantApi(baseUrl: String = environment.baseUrl, token: String = publicToken): OrderDetailsService {
        // Every request gets the bearer header, so the services need no token of their own.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
        }.build()
        val mainThread = Handler(Looper.getMainLooper())
        // The callback executor posts Retrofit's callbacks onto the main looper, so handlers can
        // touch views directly.
        return Retrofit.Builder().baseUrl(baseUrl).client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { mainThread.post(it) }
            .build().create(OrderDetailsService::class.java)
    }

    sealed class Configuration : Serializable {
        data class CardPayment(
            val customerEmail: String,
            val shippingAddress: AddressParams?,
            val userType: UserType?
        ) : Configuration()
    }
}
