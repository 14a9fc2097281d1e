/*
 * Runs the card payment screen. It builds its form in code, validates each field through
 * ValidationStateReducer and asks the BinChecker which postcode field the card needs. It fetches
 * the order's details and sends the payment through CardRepository. Every text or focus change
 * runs update, which refreshes the validation state and then render. render is the one place that
 * sets error text, postcode visibility, the issuer line and whether Pay is enabled. Each way out
 * goes through finishWith: a bad order state, a fetch or payment failure, or the payment's mapped
 * state. That sets RESULT_OK with the Result and finishes.
 */
package com.brivabex.cardpayments.cardpayment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType.TYPE_CLASS_DATETIME
import android.text.InputType.TYPE_CLASS_NUMBER
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
import android.text.InputType.TYPE_TEXT_VARIATION_PERSON_NAME
import android.text.InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.brivabex.cardpayments.api.ApiResultProvider
import com.brivabex.cardpayments.api.Result
import com.brivabex.cardpayments.api.RevolutPaymentApi
import com.brivabex.cardpayments.cardpayment.ValidationEvent.Update
import com.brivabex.cardpayments.cardpayment.currencies.CurrencyAmountFormatter
import com.brivabex.cardpayments.client.OrderDetailsClient
import com.brivabex.cardpayments.client.data.CardRepository
import com.brivabex.cardpayments.client.factory.CallbackFactory
import com.brivabex.cardpayments.client.handler.OrderDetailsHandler
import com.brivabex.cardpayments.client.handler.PaymentErrorHandler
import com.brivabex.cardpayments.client.mapper.ClientMapper
import com.brivabex.cardpayments.client.models.Address
import com.brivabex.cardpayments.client.models.Card
import com.brivabex.cardpayments.client.models.Customer
import com.brivabex.cardpayments.client.models.OrderDetails
import com.brivabex.cardpayments.client.models.PaymentRequest
import com.brivabex.cardpayments.core.DefaultResultMapper
import com.brivabex.cardpayments.core.domain.model.PostcodeField
import com.brivabex.cardpayments.core.toAddress

/**
 * The card payment screen: shows the order's amount, takes the card, pays the order and finishes
 * with the payment's Result.
 */
internal class CardPaymentActivity : Activity(), OrderDetailsHandler, PaymentErrorHandler {

    private val validationMapper = ValidationMapper()
    private val reducer = ValidationStateReducer()
    private val resultMapper = DefaultResultMapper(ApiResultProvider())
    private var validation = ValidationState()
    /**
     * This starts as Error, which is neither Valid nor Unsupported: the postcode stays hidden, is
     * not required and Pay is not blocked by it.
     */
    private var postcodeField: PostcodeField = PostcodeField.Error
    /**
     * This holds the BIN last sent to the checker, so a repeat of the same first digits is not
     * asked for again.
     */
    private var checkedBin = ""
    /**
     * This stays null until the details arrive, and render keeps Pay disabled until then.
     */
    private var order: OrderDetails? = null
    private lateinit var orderId: String
    private lateinit var configuration: RevolutPaymentApi.Configuration.CardPayment
    private lateinit var cardRepository: CardRepository
    private lateinit var binChecker: BinChecker
    private lateinit var amount: TextView
    private lateinit var issuer: TextView
    private lateinit var pan: EditText
    private lateinit var expiry: EditText
    private lateinit var cvv: EditText
    private lateinit var name: EditText
    private lateinit var postcode: EditText
    private lateinit var email: EditText
    private lateinit var pay: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing order id throws here, before anything is shown.
        orderId = intent.getStringExtra(RevolutPaymentApi.EXTRA_ORDER_PUBLIC_ID)!!
        configuration = intent.getSerializableExtra(RevolutPaymentApi.EXTRA_CONFIGURATION)
            as RevolutPaymentApi.Configuration.CardPayment
        // One service backs both the card repository and the order-details client below.
        val service = RevolutPaymentApi.merchantApi()
        cardRepository = CardRepository(service, ClientMapper(), CallbackFactory())
        binChecker = PanBinChecker(cardRepository)

        // The views are added in this order: amount, card number, issuer, expiry, CVV, name,
        // postcode, email and Pay, so Pay is the last child.
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        amount = TextView(this).also(form::addView)
        pan = field(form, "Card number", TYPE_CLASS_NUMBER, Update::Pan)
        issuer = TextView(this).also(form::addView)
        expiry = field(form, "Expiry MM/YY", TYPE_CLASS_DATETIME, Update::Expiry)
        cvv = field(form, "CVV", TYPE_CLASS_NUMBER, Update::Cvv)
        name = field(form, "Cardholder name", TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_PERSON_NAME, Update::Name)
        postcode = field(form, "Postcode", TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_POSTAL_ADDRESS, Update::Postcode)
        email = field(form, "Email", TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_EMAIL_ADDRESS, Update::Email)
        pay = Button(this).apply { text = "Pay"; setOnClickListener { pay() } }.also(form::addView)
        // setText fires the watcher, which calls render. That needs every view above, including
        // pay, to exist already. The field is not focused, so no error shows yet.
        email.setText(configuration.customerEmail)
        setContentView(form)
        render()

        // The activity is both handlers: the details land in onOrderDetailsFetched, and a failure
        // lands in handleError, which finishes the screen.
        OrderDetailsClient(service, ClientMapper(), this, CallbackFactory()).fetchOrderDetails(orderId, this)
    }

    private fun field(
        form: LinearLayout,
        hint: String,
        type: Int,
        event: (String, Boolean) -> Update
    ): EditText = EditText(this).apply {
        this.hint = hint
        inputType = type
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
            // The focus state goes with each change, which the reducer uses to decide whether the
            // error shows.
            override fun afterTextChanged(s: Editable) = update(event(s.toString(), hasFocus()))
        })
        // Losing or gaining focus re-validates the current text, so an error can appear or clear
        // without typing.
        setOnFocusChangeListener { _, focused -> update(event(text.toString(), focused)) }
        form.addView(this)
    }

    private fun update(event: Update) {
        validation = reducer.applyValidationUpdate(validation, event, validationMapper)
        if (event is Update.Postcode) {
            // A typed postcode is copied into the Valid field, which is where the billing address
            // reads it. If the field is not Valid, it stays as it is.
            postcodeField = (postcodeField as? PostcodeField.Valid)?.copy(postcode = event.value) ?: postcodeField
        }
        // Only card number changes can change the BIN, so only they trigger a check.
        if (event is Update.Pan) checkBin(event.value)
        render()
    }

    // The BIN is asked for again only when the card's first digits change.
    private fun checkBin(value: String) {
        // Spaces and other non-digits are dropped before the first BIN_LENGTH digits are taken.
        val bin = value.filter(Char::isDigit).take(PanBinChecker.BIN_LENGTH)
        if (bin == checkedBin) return
        checkedBin = bin
        // The checker gets the full typed value and the current postcode field, and its answer
        // replaces postcodeField.
        binChecker.checkBin(orderId, value, postcodeField) { checked ->
            postcodeField = checked
            // A postcode the checker returns fills the field unless it already matches. That
            // setText goes through update again as a Postcode event.
            if (checked is PostcodeField.Valid && postcode.text.toString() != checked.postcode) {
                postcode.setText(checked.postcode)
            }
            render()
        }
    }

    private fun render() {
        val fields = listOf(
            pan to validation.pan, expiry to validation.expiry, cvv to validation.cvv,
            name to validation.name, postcode to validation.postcode, email to validation.email
        )
        // An error shows by the reducer's rule: only while the field is focused and not empty.
        fields.forEach { (view, state) ->
            view.error = if (state.showError && !state.validationResult) "Invalid ${view.hint}" else null
        }
        val field = postcodeField
        // An unsupported card overrides any card number error from validation, and it also keeps
        // Pay disabled.
        if (field is PostcodeField.Unsupported) pan.error = "Card not supported"
        postcode.visibility = if (field is PostcodeField.Valid) View.VISIBLE else View.GONE
        issuer.text = (field as? PostcodeField.Valid)?.issuer
        // The postcode counts only while the card's BIN asks for it.
        pay.isEnabled = order != null && field !is PostcodeField.Unsupported &&
            fields.all { (view, state) -> state.validationResult || view == postcode && field !is PostcodeField.Valid }
    }

    override fun onOrderDetailsFetched(orderDetails: OrderDetails) {
        // Only an order still waiting for its payment can be paid.
        if (orderDetails.state != "PENDING") return finishWith(Result.Error.OrderNotAvailable)
        order = orderDetails
        // The amount shows only for an order that is still pending.
        amount.text = CurrencyAmountFormatter().format(orderDetails.amount, orderDetails.currency)
        render()
    }

    override fun handleError(throwable: Throwable) = finishWith(resultMapper.fromThrowable(throwable))

    private fun pay() {
        // Pay is disabled first so a second tap cannot send a second request while this one runs.
        pay.isEnabled = false
        val request = PaymentRequest.CardPaymentRequest(
            publicId = orderId,
            customer = Customer(email = email.text.toString().trim()),
            environment = RevolutPaymentApi.environment,
            amount = order!!.amount,
            billingAddress = (postcodeField as? PostcodeField.Valid)?.let {
                // Only the postcode is known, so every other address part is null, and there is no
                // billing address unless the BIN asked for one.
                Address(null, null, null, null, null, it.postcode.trim())
            },
            shippingAddress = configuration.shippingAddress?.toAddress(),
            userType = configuration.userType?.name,
            card = Card(
                pan.text.filter(Char::isDigit).toString(), expiry.text.toString(), cvv.text.toString(),
                name.text.toString().trim()
            )
        )
        cardRepository.pay(request, onResponse = { status ->
            val state = resultMapper.parseState(status.state)
            finishWith(resultMapper.fromState(state, status) ?: resultMapper.result)
        }, onFailure = ::handleError)
    }

    private fun finishWith(result: Result) {
        // Only the first result counts; a later callback, such as an error that arrives after
        // finishing, is ignored.
        if (isFinishing) return
        setResult(RESULT_OK, Intent().putExtra(RevolutPaymentApi.EXTRA_RESULT, result))
        finish()
    }
}
