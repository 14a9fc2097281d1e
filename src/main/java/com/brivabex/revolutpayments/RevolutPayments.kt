package com.brivabex.revolutpayments

/** Entry point of the payment libraries; each library adds its client as an extension. */
object RevolutPayments
