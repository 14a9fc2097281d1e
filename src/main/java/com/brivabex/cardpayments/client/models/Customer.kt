/*
 * The paying customer, identified by an email only.
 */
package com.brivabex.cardpayments.client.models

data class Customer(val email: String)
