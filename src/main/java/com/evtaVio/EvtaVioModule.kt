/*
 * React Native module "EvtaVio" that starts payments with Braintree (card tokenization, 3-D Secure
 * card payment through ThreeDSActivity, PayPal checkout, vault and pay later) and with Revolut
 * (card payment and Revolut Pay). Every entry point stores its promise in the single mPromise
 * field. That promise is settled later by whichever callback the flow ends in: the tokenize
 * callback, onActivityResult, onHostResume after a PayPal browser return, the Revolut Pay order
 * callback, or the 3-D Secure listener methods. Starting a call before the previous one finishes
 * replaces the stored promise, so any later result goes to the newer caller.
 */
package com.evtaVio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.BraintreeRequestCodes
import com.braintreepayments.api.Card
import com.braintreepayments.api.CardClient
import com.braintreepayments.api.CardNonce
import com.braintreepayments.api.PayPalCheckoutRequest
import com.braintreepayments.api.PayPalClient
import com.braintreepayments.api.PayPalRequest
import com.braintreepayments.api.PayPalVaultRequest
import com.braintreepayments.api.ThreeDSecureListener
import com.braintreepayments.api.ThreeDSecureResult
import com.braintreepayments.api.UserCanceledException
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.brivabex.cardpayments.api.Environment
import com.brivabex.cardpayments.api.Result
import com.brivabex.cardpayments.api.RevolutPaymentApi
import com.brivabex.cardpayments.core.api.AddressParams
import com.brivabex.cardpayments.core.api.UserType
import com.brivabex.revolutpay.api.OrderResultCallback
import com.brivabex.revolutpay.api.RevolutPayEnvironment
import com.brivabex.revolutpay.api.getRevolutPay
import com.brivabex.revolutpay.api.params.Customer
import com.brivabex.revolutpayments.RevolutPayments

/**
 * Result codes onActivityResult expects for request code 1: success with a "nonce" extra, user
 * cancellation, or error, the latter two with an "error" extra.
 */
const val THREE_DS_OK = 0
const val THREE_DS_CANCEL = 1
const val THREE_DS_ERROR = 2

class EvtaVioModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), ActivityEventListener,
  LifecycleEventListener, ThreeDSecureListener {
  private val reContext: ReactApplicationContext
  /**
   * The last Activity seen, cast to FragmentActivity; it is null when the current Activity is of
   * another type, and the !! uses below then throw.
   */
  private var reCurrentActivity: FragmentActivity? = null
  /**
   * Reading it before any entry point has run throws, which is why onHostDestroy checks
   * isInitialized.
   */
  private lateinit var mPromise: Promise
  /**
   * Set by tokenizeCard and paypalPayment; onHostResume only polls for a browser-switch result
   * while it is non-null.
   */
  private var mBraintreeClient: BraintreeClient? = null
  /**
   * Holds the intent from onNewIntent until onHostResume can put it on the current Activity.
   */
  private var pendingIntent: Intent? = null
  override fun getName(): String {
    return NAME
  }

  /**
   * Builds a Braintree Card from the options and tokenizes it without 3-D Secure; the promise
   * resolves with {nonce} or rejects with "BraintreeSDK Error". Any missing option key, or no
   * current FragmentActivity, throws before tokenization starts.
   */
  @ReactMethod
  fun tokenizeCard(options: ReadableMap, promise: Promise) {
    mPromise = promise
    val card = Card()
    card.cardholderName = options.getString("name")!!
    card.number = options.getString("number")!!
    card.expirationMonth = options.getString("expirationMonth")!!
    card.expirationYear =  options.getString("expirarionYear")!!
    card.cvv = options.getString("cvv")!!

    reCurrentActivity = reContext.currentActivity as? FragmentActivity;

    // The client token is read from the options on every call, so each call replaces the previous
    // client.
    mBraintreeClient = BraintreeClient(reCurrentActivity!!, options.getString("clientToken")!!)

    val cardClient = CardClient(mBraintreeClient!!)

    cardClient.tokenize(card) { cardNonce: CardNonce?, error: java.lang.Exception? ->
      if (cardNonce != null) {
        val paramsmap = Arguments.createMap()
        paramsmap.putString("nonce", cardNonce.string)
        mPromise.resolve(paramsmap)
      } else {
        mPromise.reject("BraintreeSDK Error", error?.message)
      }
    }
  }

  /**
   * Passes the 3-D Secure data as string extras to ThreeDSActivity, started with request code 1,
   * and onActivityResult settles the promise from the THREE_DS_* result code. Absent address
   * fields become empty strings, while a missing "threeDSecure" map throws.
   */
  @ReactMethod
  fun payWithCard(options: ReadableMap, promise: Promise) {
    mPromise = promise

    val token = options.getString("clientToken");
    val threeDSecure = options.getMap("threeDSecure")
    // nonce and amount may be null and are then put into the extras as null.
    val nonce = threeDSecure?.getString("nonce")
    val amount = threeDSecure?.getString("amount")
    val billingAddress = threeDSecure!!.getMap("billingAddress")

    val billingName = billingAddress?.getString("givenName") ?: ""
    val billingSurname = billingAddress?.getString("surname") ?: ""
    val billingStreetAddress = billingAddress?.getString("streetAddress") ?: ""
    val billingLocality = billingAddress?.getString("locality") ?: ""
    val billingRegion = billingAddress?.getString("region") ?: ""
    val billingPostalCode = billingAddress?.getString("postalCode") ?: ""
    val billingAlpha2 = billingAddress?.getString("countryCodeAlpha2") ?: ""

    val additionalInformation = threeDSecure.getMap("additionalInformation")
    val shippingAddress = additionalInformation?.getMap("shippingAddress")

    val shippingName = shippingAddress?.getString("givenName") ?: ""
    val shippingSurname = shippingAddress?.getString("surname") ?: ""
    val shippingStreetAddress = shippingAddress?.getString("streetAddress") ?: ""
    val shippingLocality = shippingAddress?.getString("locality") ?: ""
    val shippingRegion = shippingAddress?.getString("region") ?: ""
    val shippingPostalCode = shippingAddress?.getString("postalCode") ?: ""
    val shippingAlpha2 = shippingAddress?.getString("countryCodeAlpha2") ?: ""

    val email = threeDSecure.getString("email")

    reCurrentActivity = reContext.currentActivity as? FragmentActivity;

    val intent = Intent(reCurrentActivity, ThreeDSActivity::class.java)
    val extras = Bundle()
    extras.putString("token", token)
    extras.putString("nonce", nonce)
    extras.putString("amount", amount)
    extras.putString("email", email)

    extras.putString("billingName", billingName)
    extras.putString("billingSurname", billingSurname)
    extras.putString("billingStreetAddress", billingStreetAddress)
    extras.putString("billingLocality", billingLocality)
    extras.putString("billingRegion", billingRegion)
    extras.putString("billingPostalCode", billingPostalCode)
    extras.putString("billingCountryCodeAlpha2", billingAlpha2)

    extras.putString("shippingName", shippingName)
    extras.putString("shippingSurname", shippingSurname)
    extras.putString("shippingStreetAddress", shippingStreetAddress)
    extras.putString("shippingLocality", shippingLocality)
    extras.putString("shippingRegion", shippingRegion)
    extras.putString("shippingPostalCode", shippingPostalCode)
    extras.putString("shippingCountryCodeAlpha2", shippingAlpha2)

    intent.putExtras(extras);
    reCurrentActivity!!.startActivityForResult(intent, 1)
  }

  //vault PAYPAL FLOW
  @ReactMethod
  fun payWithPaypalVault(options: ReadableMap, promise: Promise) {
    mPromise = promise
    // false, true selects a vault request, which carries no amount.
    paypalPayment(options,false,true);
  }

  //Short PAYPAL FLOW
  @ReactMethod
  fun payWithPaypal(options: ReadableMap, promise: Promise) {
    mPromise = promise
    // Checkout for the given amount, without the pay-later offer.
    paypalPayment(options,false,false);
  }

  /**
   * Creates a fresh Braintree and PayPal client from the client token and launches PayPal in the
   * browser. The result comes back through onHostResume, which hands the browser-switch result to
   * payPalClient and settles the promise. Checkout uses the amount, defaulting to "0" when absent.
   */
  private fun paypalPayment(options: ReadableMap, enablePayPALLater: Boolean, setVaultRequest: Boolean) {
    val threeDSecure = options.getMap("threeDSecure")
    // Bound to the application context rather than the Activity, unlike tokenizeCard.
    mBraintreeClient = BraintreeClient(reContext, options.getString("clientToken")!!)
    payPalClient = PayPalClient(mBraintreeClient!!)
    val paypalRequest : PayPalRequest
    val amount = threeDSecure!!.getString("amount")
    val amountToPay = if (amount!=null){amount}else{"0"}

    if(setVaultRequest){
      paypalRequest = PayPalVaultRequest()
    }else{
      val request = PayPalCheckoutRequest(amountToPay)
      request.shouldOfferPayLater = enablePayPALLater
      paypalRequest = request
    }

    reCurrentActivity = reContext.currentActivity as? FragmentActivity;
    // Returns at once; nothing settles the promise until the app resumes from the browser.
    payPalClient.tokenizePayPalAccount(reCurrentActivity!!, paypalRequest)
  }

  //Paylater PAYPAL FLOW
  @ReactMethod
  fun payWithPaypalLater(options: ReadableMap, promise: Promise) {
    mPromise = promise
    // Checkout with the pay-later offer turned on.
    paypalPayment(options,true,false);
  }

   /**
    * Opens the Revolut card payment screen for the order given by "publicID" with request code
    * 100. The outcome arrives in onActivityResult, is mapped by
    * RevolutPaymentApi.mapIntentToResult and settled in handleRevolutResult.
    */
   @ReactMethod
   fun payWithRevolutCard(options: ReadableMap, promise: Promise) {
     mPromise = promise

     // A missing publicID or email falls back to an empty string, so the later !! on them never
     // throws.
     val publicID = if (options.getString("publicID")!=null){options.getString("publicID")} else ""
     val email = if (options.getString("email")!=null){options.getString("email")} else ""
     val billingAddress = options.getMap("billingAddress")
     val shippingAddress = options.getMap("shippingAddress")

     reCurrentActivity = reContext.currentActivity as? FragmentActivity;

     // Missing shipping fields are passed as null, the second street line is always empty and the
     // country defaults to "EN".
     ActivityCompat.startActivityForResult(
       reCurrentActivity!!,
       RevolutPaymentApi.buildCardPaymentIntent(
         reCurrentActivity!!,
         publicID!!,

         RevolutPaymentApi.Configuration.CardPayment(
           customerEmail = email,
           shippingAddress = AddressParams(
             shippingAddress?.getString("streetLine1"),
             "",
             shippingAddress?.getString("city"),
             shippingAddress?.getString("region"),
             shippingAddress?.getString("countryCode") ?: "EN",
             shippingAddress?.getString("postcode")
           ),
           userType = UserType.CUSTOMER,
         )
       ),
       100,
       null
     )
  }

   /**
    * Initializes Revolut Pay on each call and then starts payment for the order id in "publicID";
    * the OrderResultCallback resolves with "order_completed" or rejects with "PAYMENT_ERROR".
    */
   @ReactMethod
   fun payWithRevolutPay(options: ReadableMap, promise: Promise) {
     mPromise = promise

     val publicID = if (options.getString("publicID")!=null){options.getString("publicID")} else ""
     val email = if (options.getString("email")!=null){options.getString("email")} else ""
     // Only the email is filled into the customer; the other fields are empty strings or null.
     val customer = Customer("", email!!, "", null, null)

     // Any package name containing "dev" selects the sandbox; init applies the same rule to the
     // card API environment.
     val environment = if (reContext.packageName.contains("dev")) {
       RevolutPayEnvironment.SANDBOX
     } else {
       RevolutPayEnvironment.MAIN
     };

     // getIdentifier returns 0 when the "RevolutLicense" string resource is absent, and reading
     // resource 0 then throws.
     val identifier: Int = reContext.resources.getIdentifier("RevolutLicense", "string", reContext.packageName)
     RevolutPayments.getRevolutPay()
       .init(environment, Uri.parse("app://revolut"), ActivityCompat.getString(reContext, identifier), false, customer)

     reCurrentActivity = reContext.currentActivity as? FragmentActivity;
     // A FragmentActivity is a LifecycleOwner, so this is null only when there is no current
     // FragmentActivity, in which case the first !! in the call below throws first.
     val lifecycle: Lifecycle? = (reCurrentActivity as? LifecycleOwner)?.lifecycle
     RevolutPayments.getRevolutPay()
       .pay(
         reCurrentActivity!!,
         paymentIntent = publicID!!,
         lifecycle!!,
         object : OrderResultCallback {
           override fun onOrderCompleted() {
             mPromise.resolve("order_completed")
           }

           override fun onOrderFailed(e: Throwable) {
             mPromise.reject("PAYMENT_ERROR", e.message, e)
           }
         }
       )
  }

  /**
   * Receives every Activity result delivered to the React context, not only those this module
   * started. Request code 1 with a non-null intent is handled as a 3-D Secure result, and every
   * result is also offered to the Revolut mapper.
   */
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
    System.out.println("onActivityResult")
    System.out.println(activity)
    System.out.println(requestCode)
    System.out.println(resultCode)
    System.out.println(intent)

    reCurrentActivity = activity as? FragmentActivity

    // With a null intent nothing is settled for this request code. A resultCode other than
    // THREE_DS_OK, THREE_DS_CANCEL or THREE_DS_ERROR also settles nothing.
    if (requestCode == 1 && intent != null) { //BRAINTREE CARD
      if (resultCode == THREE_DS_OK){
        val result = intent.extras
        val nonce = result?.getString("nonce")
        val res = Arguments.createMap()
        res.putString("nonce",nonce)
        mPromise.resolve(res);
      }
      if (resultCode == THREE_DS_CANCEL){ // USER_CANCELLATION
        val result = intent.extras
        val error = result?.getString("error")
        mPromise.reject("USER_CANCELLATION", error);
      }
      if (resultCode == THREE_DS_ERROR){
        val result = intent.extras
        val error = result?.getString("error")
        mPromise.reject("BraintreeSDK Error", error);
      }
    }

    // The request code is not checked, so whether a result reaches handleRevolutResult depends
    // only on what mapIntentToResult returns for this resultCode and intent.
    val result = RevolutPaymentApi.mapIntentToResult(resultCode, intent)
    if (result != null){
      handleRevolutResult(result)
    }

    System.out.println("onActivity result: "+requestCode)

  }

  /**
   * Resolves with {SUCCESS: "REVOLUT"} only for Result.Authorised; each listed failure subtype
   * rejects with code "REVOLUTSDK Error" and a fixed message naming the case.
   */
  fun handleRevolutResult(result: Result) {
    if (result == Result.Authorised) {
      val res = Arguments.createMap()
      res.putString("SUCCESS","REVOLUT");
      mPromise.resolve(res)
    } else {
      when (result) {
        is Result.Declined -> {
          mPromise.reject("REVOLUTSDK Error", "Payment declined")

        }

        is Result.Error.ApiError -> {
          mPromise.reject("REVOLUTSDK Error", "Api error")

        }

        is Result.Error.GenericError -> {
          mPromise.reject("REVOLUTSDK Error", "Generic error")

        }

        is Result.Error.NetworkError -> {
          mPromise.reject("REVOLUTSDK Error", "Network error")
        }

        is Result.Failed -> {
          mPromise.reject("REVOLUTSDK Error", "Payment failed")
        }

        is Result.Error.OrderNotAvailable -> {
          mPromise.reject("REVOLUTSDK Error", "OrderNotAvailable")
        }

        is Result.Error.OrderNotFound -> {
          mPromise.reject("REVOLUTSDK Error", "OrderNotFound")
        }

        is Result.Error.TimeoutError -> {
          mPromise.reject("REVOLUTSDK Error", "Timeout error")
        }

        else -> {
          // A Result subtype not listed above throws here without settling the promise.
          throw NoWhenBranchMatchedException()
        }
      }
    }
  }


  /**
   * Only stores the intent; onHostResume applies it.
   */
  override fun onNewIntent(intent: Intent) {
    pendingIntent = intent
  }

  /**
   * Runs on each resume. A stored new intent is first set on the current Activity. Then, if a
   * Braintree client exists, a pending browser-switch result is read; only PayPal's request code
   * settles the promise.
   */
  override fun onHostResume() {

    val activity = reContext.currentActivity as? FragmentActivity
    if (activity != null) {

      if (pendingIntent != null) {
        // Set before deliverBrowserSwitchResult so the Activity carries the intent the browser
        // returned with.
        activity.setIntent(pendingIntent)
        pendingIntent = null
      }

      if (mBraintreeClient != null){
        val result = mBraintreeClient!!.deliverBrowserSwitchResult(activity)
        // Only a browser-switch result with PayPal's request code goes to payPalClient. Any other
        // result is dropped without settling the promise.
        if(result != null && result.requestCode == BraintreeRequestCodes.PAYPAL){
          // Resolves with {nonce, type: "paypal"} on success; a cancellation rejects with
          // "USER_CANCELLATION" and any other error with "BraintreeSDK Error".
          payPalClient.onBrowserSwitchResult(result) { result, error ->
            if (result != null) {
              val nonce = result.string
              val paramsmap = Arguments.createMap()
              paramsmap.putString("nonce", nonce)
              paramsmap.putString("type","paypal")
              mPromise.resolve(paramsmap)

            } else if (error is UserCanceledException) {
              mPromise.reject("USER_CANCELLATION", error.message)
            } else {
              mPromise.reject("BraintreeSDK Error", error?.message)
            }
          }
        }
      }
    }
  }
  /**
   * Assigned only in paypalPayment; reading it before that throws.
   */
  private lateinit var payPalClient: PayPalClient
  override fun onHostPause() {
    // Called in response to Activity.onPause
  }

  /**
   * Rejects the stored promise whenever one has ever been set, even if it was already settled; an
   * exception from that call is logged instead of propagating.
   */
  override fun onHostDestroy() {
    // Called in response to Activity.onDestroy
    LogInstrumentation.d(NAME, "onHostDestroy triggered")

    // Reject any pending promise if it exists
    if (::mPromise.isInitialized) {
      try {
        mPromise.reject("BraintreeSDK Error", "Host was destroyed before the operation could complete")
      } catch (e: Exception) {
        LogInstrumentation.e(NAME, "Error rejecting promise in onHostDestroy: ${e.message}")
      }
    }


  }

  //ThreeDSecure RESULT
  override fun onThreeDSecureSuccess(threeDSecureResult: ThreeDSecureResult) {
    // Resolves with the card's nonce, card type and default flag; a result without a tokenized
    // card throws at the !! reads below.
    val nonce = threeDSecureResult.tokenizedCard?.string
    val paramsmap = Arguments.createMap()
    paramsmap.putString("nonce", nonce)
    paramsmap.putString("type", threeDSecureResult.tokenizedCard!!.cardType)
    paramsmap.putBoolean("isDefault",threeDSecureResult.tokenizedCard!!.isDefault)
    mPromise.resolve(paramsmap)
  }

  /**
   * A user cancellation rejects with "USER_CANCELLATION"; any other failure rejects with
   * "BraintreeSDK Error" and its message.
   */
  override fun onThreeDSecureFailure(error: Exception) {

    if (error is UserCanceledException) {
      mPromise.reject("USER_CANCELLATION", error.message)
    } else {
      mPromise.reject("BraintreeSDK Error", error.message)
    }
  }

  companion object {
    const val NAME = "EvtaVio"
  }

  /**
   * Registering both listeners routes onActivityResult, onNewIntent and the host lifecycle calls
   * to this module. The card API is initialized once here, while Revolut Pay is initialized on
   * each payWithRevolutPay call.
   */
  init {
    reContext = reactContext

    reactContext.addActivityEventListener(this)
    reactContext.addLifecycleEventListener(this)

    val bundleID = reactContext.packageName
    val identifier: Int = reactContext.resources.getIdentifier("RevolutLicense", "string", reactContext.packageName)
    // Sandbox when the package name contains "dev", otherwise production.
    val environment = if (bundleID.contains("dev")) {
      Environment.SANDBOX
    } else {
      Environment.PRODUCTION
    };
    // The public token is the "RevolutLicense" string resource; if it is missing, getString throws
    // and the module fails to construct.
    RevolutPaymentApi.init(
      environment = environment,
      publicToken = ActivityCompat.getString(reactContext, identifier),
    )
  }
}
