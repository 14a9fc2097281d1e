/*
 * Customer details for checkout; empty or null values are left out of the checkout URL.
 */
package com.brivabex.revolutpay.api.params

data class Customer(
    val name: String,
    val email: String,
    val phone: String,
    val dateOfBirth: String?,
    val country: String?
)
