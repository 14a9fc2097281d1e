package com.brivabex.cardpayments.client.models

/** A call that got no usable answer; the codes are ClientMapper's. */
class ErrorException(val code: Int, val description: String?) : Exception(description)
