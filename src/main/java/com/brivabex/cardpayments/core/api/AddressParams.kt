/*
 * An address passed as parameters, with every part optional; being Serializable, it can travel in
 * an Intent or Bundle.
 */
package com.brivabex.cardpayments.core.api

import java.io.Serializable

data class AddressParams(
    val streetLine1: String?,
    val streetLine2: String?,
    val city: String?,
    val region: String?,
    val country: String?,
    val postcode: String?
) : Serializable
