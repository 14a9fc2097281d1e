/*
 * Reads a client token, a card nonce, an amount, an email and two addresses from its Intent
 * extras, then runs the Braintree 3-D Secure flow. performVerification's lookup either fails at
 * once or leads to continuePerformVerification. The outcome of that step arrives through this
 * activity's listener methods. Both paths end in finishWith, which sets the activity result and
 * closes the activity.
 */
package com.evtaVio

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.ThreeDSecureAdditionalInformation
import com.braintreepayments.api.ThreeDSecureClient
import com.braintreepayments.api.ThreeDSecureListener
import com.braintreepayments.api.ThreeDSecurePostalAddress
import com.braintreepayments.api.ThreeDSecureRequest
import com.braintreepayments.api.ThreeDSecureResult
import com.braintreepayments.api.UserCanceledException

/**
 * Runs the 3-D Secure verification of the nonce that payWithCard hands over (with its amount, email
 * and addresses) and finishes with THREE_DS_OK and the verified "nonce", or THREE_DS_CANCEL /
 * THREE_DS_ERROR and the "error".
 */
class ThreeDSActivity : AppCompatActivity(), ThreeDSecureListener {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The extras and the token are required, so the activity throws on start when either is
    // missing.
    val extras = intent.extras!!
    val threeDSecureClient = ThreeDSecureClient(this, BraintreeClient(this, extras.getString("token")!!))
    threeDSecureClient.setListener(this)

    val request = ThreeDSecureRequest()
    request.nonce = extras.getString("nonce")
    request.amount = extras.getString("amount")
    request.email = extras.getString("email")
    request.billingAddress = address(extras, "billing")
    val additionalInformation = ThreeDSecureAdditionalInformation()
    additionalInformation.shippingAddress = address(extras, "shipping")
    request.additionalInformation = additionalInformation

    // A non-null result means the lookup succeeded and verification continues; otherwise the error
    // is taken as non-null.
    threeDSecureClient.performVerification(this, request) { result, error ->
      if (result != null) {
        threeDSecureClient.continuePerformVerification(this, request, result)
      } else {
        onThreeDSecureFailure(error!!)
      }
    }
  }

  /**
   * Reads one address from extras named by prefix plus field, for example billingName or
   * shippingPostalCode. A missing extra leaves that part null.
   */
  private fun address(extras: Bundle, prefix: String): ThreeDSecurePostalAddress {
    val address = ThreeDSecurePostalAddress()
    address.givenName = extras.getString(prefix + "Name")
    address.surname = extras.getString(prefix + "Surname")
    address.streetAddress = extras.getString(prefix + "StreetAddress")
    address.locality = extras.getString(prefix + "Locality")
    address.region = extras.getString(prefix + "Region")
    address.postalCode = extras.getString(prefix + "PostalCode")
    address.countryCodeAlpha2 = extras.getString(prefix + "CountryCodeAlpha2")
    return address
  }

  override fun onThreeDSecureSuccess(threeDSecureResult: ThreeDSecureResult) {
    // The nonce put in the result is null when the result has no tokenized card.
    finishWith(THREE_DS_OK, "nonce", threeDSecureResult.tokenizedCard?.string)
  }

  override fun onThreeDSecureFailure(error: Exception) {
    // A user cancel is told apart from other errors by its exception type alone.
    finishWith(if (error is UserCanceledException) THREE_DS_CANCEL else THREE_DS_ERROR, "error", error.message)
  }

  private fun finishWith(resultCode: Int, key: String, value: String?) {
    setResult(resultCode, Intent().putExtra(key, value))
    finish()
  }
}
