package com.brivabex.cardpayments.core

import com.brivabex.cardpayments.client.models.Address
import com.brivabex.cardpayments.core.api.AddressParams

/**
 * This is a field-by-field copy, so a new AddressParams field reaches Address only if it is added
 * here.
 */
internal fun AddressParams.toAddress(): Address {
    return Address(
        streetLine1 = streetLine1,
        streetLine2 = streetLine2,
        city = city,
        region = region,
        country = country,
        postcode = postcode
    )
}
