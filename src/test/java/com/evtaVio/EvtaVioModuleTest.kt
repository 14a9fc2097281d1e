/*
 * Tests the EvtaVio module's card tokenizing, 3-D Secure and PayPal methods against a
 * PaymentGateway started for each test instance, which also issues the client token. Each call
 * returns a Settled promise, and await polls the main looper until a value appears. The 3-D Secure
 * flow runs from the host to ThreeDSActivity to the library's challenge screen, with results
 * handed back up by hand. The PayPal flows read the browser intent the host started and return
 * through onNewIntent and onHostResume.
 */
package com.evtaVio

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.alnolix.AlnolixPackage
import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.BraintreeRequestCodes
import com.braintreepayments.api.BrowserSwitchOptions
import com.braintreepayments.api.ThreeDSecureActivity
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.PaymentGateway

@RunWith(RobolectricTestRunner::class)
class EvtaVioModuleTest {
  /**
   * Stopped after each test; it issues the token every call sends and records the lookups it
   * receives.
   */
  private val gateway = PaymentGateway("alnolix")
  private val token = gateway.clientToken()
  private val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
  private val context = ReactApplicationContext(host).also { it.onHostResume(host) }
  private val module = AlnolixPackage().createNativeModules(context).first { it.name == "EvtaVio" } as EvtaVioModule

  @After fun stop() = gateway.stop()

  /** What JS gets: [value] or [code, message]. */
  class Settled : Promise {
    // Null until settled; a later settlement overwrites it, so only the last is kept.
    var result: List<Any?>? = null
    override fun resolve(value: Any?) { result = listOf(value) }
    override fun reject(code: String, message: String?) { result = listOf(code, message) }
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
  }

  private fun <T> await(what: String, get: () -> T?): T {
    // Makes up to 3000 tries, idling the main looper before each read and sleeping 10 ms after a
    // miss, about 30 s in all. It returns the first non-null value, or fails naming what it
    // awaited.
    repeat(3000) { shadowOf(Looper.getMainLooper()).idle(); get()?.let { return it }; Thread.sleep(10) }
    throw AssertionError("no $what")
  }

  private fun Settled.await() = await("promise") { result }

  /**
   * A resolved promise holds one map, so keys are read from entry 0.
   */
  private fun List<Any?>.get(key: String) = (this[0] as JavaOnlyMap).get(key) as String

  private fun call(method: (JavaOnlyMap, Promise) -> Unit, options: JavaOnlyMap) = Settled().also { method(options, it) }

  private fun card(number: String = "4111111111111111") = call(module::tokenizeCard, JavaOnlyMap.of("name", "Ana Ruiz",
    "number", number, "expirationMonth", "12", "expirarionYear", "2035", "cvv", "123", "clientToken", token)).await()

  private fun address(street: String) = JavaOnlyMap.of("givenName", "Ana", "surname", "Ruiz", "streetAddress", street,
    "locality", "Madrid", "region", "M", "postalCode", "28001", "countryCodeAlpha2", "ES")

  /**
   * The billing address, email and amount go directly under threeDSecure, and the shipping address
   * under additionalInformation. The lookup test checks that all of them reach the gateway.
   */
  private fun payWithCard(nonce: String) = call(module::payWithCard, JavaOnlyMap.of("clientToken", token, "threeDSecure",
    JavaOnlyMap.of("nonce", nonce, "amount", "10.50", "email", "ana@alnolix.example", "billingAddress", address("Gran Via 1"),
      "additionalInformation", JavaOnlyMap.of("shippingAddress", address("Calle Mayor 2")))))

  /** The system starts what the host asked for (request code 1): ThreeDSActivity. */
  private fun threeDS(): Activity {
    val started = shadowOf(host).nextStartedActivityForResult
    // Request code 1 is the one the module started ThreeDSActivity with; finish passes the same
    // code back.
    assertEquals(1, started.requestCode)
    return Robolectric.buildActivity(ThreeDSActivity::class.java, started.intent).setup().get()
  }

  /** The customer presses [button] on the challenge the 3-D Secure library shows; the results go back up. */
  private fun challenge(threeDS: Activity, button: Int) {
    // ThreeDSActivity starts the library's challenge screen for a result. That screen is built
    // from the request, its dialog button is pressed, and its result is handed to ThreeDSActivity.
    val request = await("challenge") { shadowOf(threeDS).nextStartedActivityForResult }.intent
    val screen = Robolectric.buildActivity(ThreeDSecureActivity::class.java, request).setup().get()
    (await("dialog") { ShadowDialog.getLatestDialog() } as AlertDialog).getButton(button).performClick()
    // takeIf turns false into null, so await keeps polling until the screen is finishing.
    await("challenge result") { screen.isFinishing.takeIf { it } }
    shadowOf(threeDS).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
  }

  private fun finish(promise: Settled, threeDS: Activity): List<Any?> {
    await("3-D Secure result") { threeDS.isFinishing.takeIf { it } }
    // The module sees the result only when it comes through the React context with the host and
    // request code 1.
    context.onActivityResult(host, 1, shadowOf(threeDS).resultCode, shadowOf(threeDS).resultIntent)
    return promise.await()
  }

  @Test fun tokenizeCardResolvesTheGatewaysNonce() {
    assertEquals(36, card().get("nonce").length)
  }

  @Test fun aCardTheGatewayRefusesRejectsWithItsMessage() {
    assertEquals(listOf("BraintreeSDK Error", "Credit card number is invalid"), card("4111111111111112"))
  }

  @Test fun payWithCardResolvesTheVerifiedNonceOnceTheChallengeIsConfirmed() {
    val card = card().get("nonce")
    val promise = payWithCard(card)
    val threeDS = threeDS()
    challenge(threeDS, DialogInterface.BUTTON_POSITIVE)
    val verified = finish(promise, threeDS).get("nonce")
    // Verification yields a new nonce, different from the card's own.
    assertNotEquals(card, verified)
    assertEquals(36, verified.length)
  }

  @Test fun payWithCardHandsAmountEmailAndAddressesToTheLookup() {
    payWithCard(card().get("nonce"))
    val threeDS = threeDS()
    // peek leaves the request in place; once the challenge is requested, the gateway has already
    // recorded the lookup.
    await("challenge") { shadowOf(threeDS).peekNextStartedActivityForResult() }
    // single fails unless the gateway saw exactly one lookup.
    val lookup = gateway.lookups.single()
    val info = lookup.getJSONObject("additional_info")
    assertEquals(listOf("10.50", "ana@alnolix.example", "Ana", "Ruiz", "Gran Via 1", "Madrid", "M", "28001", "ES",
      "Calle Mayor 2", "Ana", "ES"),
      listOf(lookup["amount"], info["email"], info["billing_given_name"], info["billing_surname"], info["billing_line1"],
        info["billing_city"], info["billing_state"], info["billing_postal_code"], info["billing_country_code"],
        info["shipping_line1"], info["shipping_given_name"], info["shipping_country_code"]))
  }

  @Test fun aCancelledChallengeRejectsUserCancellation() {
    val promise = payWithCard(card().get("nonce"))
    val threeDS = threeDS()
    challenge(threeDS, DialogInterface.BUTTON_NEGATIVE)
    assertEquals(listOf("USER_CANCELLATION", "User canceled 3DS."), finish(promise, threeDS))
  }

  @Test fun aVerificationTheGatewayRefusesRejectsAnSdkError() {
    val promise = payWithCard("unknown")
    // A nonce the gateway doesn't know fails verification, so ThreeDSActivity finishes without
    // starting a challenge.
    assertEquals(listOf("BraintreeSDK Error", "Unknown or expired payment method nonce"), finish(promise, threeDS()))
  }

  private fun paypal(method: (JavaOnlyMap, Promise) -> Unit, vararg threeDSecure: Any) =
    call(method, JavaOnlyMap.of("clientToken", token, "threeDSecure", JavaOnlyMap.of(*threeDSecure)))

  /**
   * Takes the intent the host started and requires it to be a view intent.
   */
  private fun browser() = await("browser") { shadowOf(host).nextStartedActivity }.also { assertEquals(Intent.ACTION_VIEW, it.action) }

  /** The customer presses [button] on the approval page the browser shows; the app is reopened where that leads. */
  private fun press(page: Intent, button: String) {
    // PaymentGateway.press gives the URL the page leads to for that button. Delivering it as a new
    // intent and then resuming the host brings the customer back into the app.
    context.onNewIntent(host, Intent(Intent.ACTION_VIEW, Uri.parse(PaymentGateway.press(page.dataString, button))))
    context.onHostResume(host)
  }

  private fun approve(promise: Settled) = promise.also { press(browser(), "Approve") }.await()

  @Test fun payWithPaypalResolvesTheAccountNonceOnceApproved() {
    val result = approve(paypal(module::payWithPaypal, "amount", "20.00"))
    assertEquals("paypal", result.get("type"))
    assertEquals(36, result.get("nonce").length)
  }

  @Test fun payWithPaypalVaultResolvesOnceTheAgreementIsApproved() {
    assertEquals("paypal", approve(paypal(module::payWithPaypalVault)).get("type"))
  }

  @Test fun payWithPaypalLaterOffersPayingLater() {
    val promise = paypal(module::payWithPaypalLater, "amount", "90.00")
    // peek leaves the intent for approve to take; the page is fetched here to check its text.
    val page = await("browser") { shadowOf(host).peekNextStartedActivity() }.dataString
    assertTrue(String(java.net.URL(page).readBytes()).contains("Pay 90.00 EUR (or pay later in 4 parts)"))
    assertEquals("paypal", approve(promise).get("type"))
  }

  @Test fun cancellingOnThePageRejectsUserCancellation() {
    val promise = paypal(module::payWithPaypal)
    press(browser(), "Cancel")
    assertEquals(listOf("USER_CANCELLATION", "User canceled PayPal."), promise.await())
  }

  @Test fun aBrowserSwitchResultOfAnotherRequestIsLeftAlone() {
    val promise = paypal(module::payWithPaypal, "amount", "20.00")
    val page = browser()
    // A second browser switch, with another request code and return scheme, is started over the
    // PayPal one. After the return, the PayPal promise stays unsettled.
    BraintreeClient(host, token).startBrowserSwitch(host, BrowserSwitchOptions()
      .requestCode(BraintreeRequestCodes.LOCAL_PAYMENT).url(page.data).returnUrlScheme("com.alnolix.braintree"))
    press(page, "Approve")
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(promise.result)
  }

  @Test fun onHostDestroyRejectsThePendingPromise() {
    val promise = paypal(module::payWithPaypal, "amount", "20.00")
    browser()
    // Destroying the host while the page is open settles the promise at once, with no looper
    // idling.
    context.onHostDestroy()
    assertEquals(listOf("BraintreeSDK Error", "Host was destroyed before the operation could complete"), promise.result)
  }
}
