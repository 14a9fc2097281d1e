/*
 * Kinds of paying user; CUSTOMER is the only one.
 */
package com.brivabex.cardpayments.core.api

enum class UserType {
    CUSTOMER
}
