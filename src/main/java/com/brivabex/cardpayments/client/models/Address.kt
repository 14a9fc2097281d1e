/*
 * A postal address in which every part may be null.
 */
package com.brivabex.cardpayments.client.models

data class Address(
    val streetLine1: String?,
    val streetLine2: String?,
    val city: String?,
    val region: String?,
    val country: String?,
    val postcode: String?
)
