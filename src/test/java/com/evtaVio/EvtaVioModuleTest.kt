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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.PaymentGateway

@RunWith(RobolectricTestRunner::class)
class EvtaVioModuleTest {
  private val gateway = PaymentGateway("alnolix")
  private val token = gateway.clientToken()
  private val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
  private val context = ReactApplicationContext(host).also { it.onHostResume(host) }
  private val module = AlnolixPackage().createNativeModules(context).first { it.name == "EvtaVio" } as EvtaVioModule

  @After fun stop() = gateway.stop()

  /** What JS gets: [value] or [code, message]. */
  class Settled : Promise {
    var result: List<Any?>? = null
    override fun resolve(value: Any?) { result = listOf(value) }
    override fun reject(code: String, message: String?) { result = listOf(code, message) }
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
  }

  private fun <T> await(what: String, get: () -> T?): T {
    repeat(1000) { shadowOf(Looper.getMainLooper()).idle(); get()?.let { return it }; Thread.sleep(10) }
    throw AssertionError("no $what")
  }

  private fun call(method: (JavaOnlyMap, Promise) -> Unit, options: JavaOnlyMap) = Settled().also { method(options, it) }

  private fun card(number: String = "4111111111111111") = call(module::tokenizeCard, JavaOnlyMap.of("name", "Ana Ruiz", "number", number,
    "expirationMonth", "12", "expirarionYear", "2035", "cvv", "123", "clientToken", token))

  private fun List<Any?>.get(key: String) = (this[0] as JavaOnlyMap).get(key) as String

  private fun nonce() = card().let { promise -> await("card") { promise.result }.get("nonce") }

  private fun address(street: String) = JavaOnlyMap.of("givenName", "Ana", "surname", "Ruiz", "streetAddress", street, "locality", "Madrid",
    "region", "M", "postalCode", "28001", "countryCodeAlpha2", "ES")

  /** payWithCard up to the challenge screen that the 3-D Secure library starts from ThreeDSActivity. */
  private fun challenge(nonce: String): Triple<Settled, Activity, Pair<Intent, Activity>> {
    val promise = call(module::payWithCard, JavaOnlyMap.of("clientToken", token, "threeDSecure", JavaOnlyMap.of("nonce", nonce,
      "amount", "10.50", "email", "ana@alnolix.example", "billingAddress", address("Gran Via 1"),
      "additionalInformation", JavaOnlyMap.of("shippingAddress", address("Calle Mayor 2")))))
    val started = shadowOf(host).nextStartedActivityForResult
    assertEquals(1, started.requestCode)
    val threeDS = Robolectric.buildActivity(ThreeDSActivity::class.java, started.intent).setup().get()
    val launched = await("challenge") { shadowOf(threeDS).nextStartedActivityForResult }
    return Triple(promise, threeDS, launched.intent to Robolectric.buildActivity(ThreeDSecureActivity::class.java, launched.intent).setup().get())
  }

  /** The customer presses [button] on the challenge; its result goes back to ThreeDSActivity, and ThreeDSActivity's to the host. */
  private fun answer(steps: Triple<Settled, Activity, Pair<Intent, Activity>>, button: Int): List<Any?> {
    val (promise, threeDS, challenge) = steps
    (await("dialog") { ShadowDialog.getLatestDialog() } as AlertDialog).getButton(button).performClick()
    await("challenge result") { challenge.second.isFinishing.takeIf { it } }
    shadowOf(threeDS).receiveResult(challenge.first, shadowOf(challenge.second).resultCode, shadowOf(challenge.second).resultIntent)
    return finish(promise, threeDS)
  }

  private fun finish(promise: Settled, threeDS: Activity): List<Any?> {
    await("3-D Secure result") { threeDS.isFinishing.takeIf { it } }
    context.onActivityResult(host, 1, shadowOf(threeDS).resultCode, shadowOf(threeDS).resultIntent)
    return await("promise") { promise.result }
  }

  @Test fun tokenizeCardResolvesTheGatewaysNonce() {
    assertEquals(36, nonce().length)
  }

  @Test fun aCardTheGatewayRefusesRejectsWithItsMessage() {
    assertEquals(listOf("BraintreeSDK Error", "Credit card number is invalid"), card("4111111111111112").let { promise -> await("refusal") { promise.result } })
  }

  @Test fun payWithCardResolvesTheVerifiedNonceOnceTheChallengeIsConfirmed() {
    val card = nonce()
    val verified = answer(challenge(card), DialogInterface.BUTTON_POSITIVE).get("nonce")
    assertNotEquals(card, verified)
    assertEquals(36, verified.length)
  }

  @Test fun payWithCardHandsAmountEmailAndAddressesToTheLookup() {
    challenge(nonce())
    val lookup = gateway.lookups.single()
    val info = lookup.getJSONObject("additional_info")
    assertEquals(listOf("10.50", "ana@alnolix.example", "Ana", "Ruiz", "Gran Via 1", "Madrid", "M", "28001", "ES", "Calle Mayor 2", "Ana", "ES"),
      listOf(lookup["amount"], info["email"], info["billing_given_name"], info["billing_surname"], info["billing_line1"],
        info["billing_city"], info["billing_state"], info["billing_postal_code"], info["billing_country_code"],
        info["shipping_line1"], info["shipping_given_name"], info["shipping_country_code"]))
  }

  @Test fun aCancelledChallengeRejectsUserCancellation() {
    assertEquals(listOf("USER_CANCELLATION", "User canceled 3DS."), answer(challenge(nonce()), DialogInterface.BUTTON_NEGATIVE))
  }

  @Test fun aVerificationTheGatewayRefusesRejectsAnSdkError() {
    val promise = call(module::payWithCard, JavaOnlyMap.of("clientToken", token, "threeDSecure", JavaOnlyMap.of("nonce", "unknown", "amount", "5")))
    val threeDS = Robolectric.buildActivity(ThreeDSActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup().get()
    assertEquals(listOf("BraintreeSDK Error", "Unknown or expired payment method nonce"), finish(promise, threeDS))
  }

  /** The browser: opens the approval page, presses [button], and the app is reopened on where that leads. */
  private fun browse(promise: Settled, button: String): List<Any?> {
    back(await("browser") { shadowOf(host).nextStartedActivity }, button)
    return await("promise") { promise.result }
  }

  private fun back(page: Intent, button: String) {
    assertEquals(Intent.ACTION_VIEW, page.action)
    context.onNewIntent(host, Intent(Intent.ACTION_VIEW, Uri.parse(PaymentGateway.press(page.dataString, button))))
    context.onHostResume(host)
  }

  private fun paypal(method: (JavaOnlyMap, Promise) -> Unit, vararg threeDSecure: Any) =
    call(method, JavaOnlyMap.of("clientToken", token, "threeDSecure", JavaOnlyMap.of(*threeDSecure)))

  @Test fun payWithPaypalResolvesTheAccountNonceOnceApproved() {
    val result = browse(paypal(module::payWithPaypal, "amount", "20.00"), "Approve")
    assertEquals("paypal", result.get("type"))
    assertEquals(36, result.get("nonce").length)
  }

  @Test fun payWithPaypalVaultResolvesOnceTheAgreementIsApproved() {
    assertEquals("paypal", browse(paypal(module::payWithPaypalVault), "Approve").get("type"))
  }

  @Test fun payWithPaypalLaterOffersPayingLater() {
    val promise = paypal(module::payWithPaypalLater, "amount", "90.00")
    val page = await("browser") { shadowOf(host).peekNextStartedActivity() }.dataString
    assert(String(java.net.URL(page).readBytes()).contains("Pay 90.00 EUR (or pay later in 4 parts)"))
    assertEquals("paypal", browse(promise, "Approve").get("type"))
  }

  @Test fun cancellingOnThePageRejectsUserCancellation() {
    assertEquals(listOf("USER_CANCELLATION", "User canceled PayPal."), browse(paypal(module::payWithPaypal), "Cancel"))
  }

  @Test fun aBrowserSwitchResultOfAnotherRequestIsLeftAlone() {
    val promise = paypal(module::payWithPaypal, "amount", "20.00")
    val page = await("browser") { shadowOf(host).nextStartedActivity }
    BraintreeClient(host, token).startBrowserSwitch(host, BrowserSwitchOptions().requestCode(BraintreeRequestCodes.LOCAL_PAYMENT)
      .url(page.data).returnUrlScheme("com.alnolix.braintree"))
    back(page, "Approve")
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(promise.result)
  }

  @Test fun onHostDestroyRejectsThePendingPromise() {
    val promise = paypal(module::payWithPaypal, "amount", "20.00")
    await("browser") { shadowOf(host).nextStartedActivity }
    context.onHostDestroy()
    assertEquals(listOf("BraintreeSDK Error", "Host was destroyed before the operation could complete"), promise.result)
  }
}
