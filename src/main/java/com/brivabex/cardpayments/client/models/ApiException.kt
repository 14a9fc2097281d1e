package com.brivabex.cardpayments.client.models

/** The merchant API answered with an error status. */
class ApiException(val errorCode: Int, val errorMessage: String?) : Exception(errorMessage)
