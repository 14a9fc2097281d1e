/*
 * Maps a card number to a postcode field state through a BIN lookup: digits are taken from the
 * PAN, the first nine go to the repository, and its reply becomes Valid with the issuer,
 * Unsupported, or Error, delivered through the callback.
 */
package com.brivabex.cardpayments.cardpayment

import com.brivabex.cardpayments.client.data.CardRepository
import com.brivabex.cardpayments.client.models.BinInfo
import com.brivabex.cardpayments.core.domain.model.PostcodeField

class PanBinChecker(private val cardRepository: CardRepository) : BinChecker {

    companion object {
        const val BIN_LENGTH = 9
    }

    override fun checkBin(
        orderId: String,
        pan: String,
        postcodeField: PostcodeField,
        onResponse: (PostcodeField) -> Unit
    ) {
        val bin = pan.filter(Char::isDigit)
        // Only digits count, so "4111 1111" has eight and gets Error at once, with no request
        // made.
        if (bin.length < BIN_LENGTH) {
            onResponse.invoke(PostcodeField.Error)
            return
        }

        cardRepository.fetchBinInfo(
            orderId = orderId, bin = bin.substring(startIndex = 0, endIndex = BIN_LENGTH),
            onResponse = { binInfo: BinInfo ->
                if (binInfo.isSupported()) {
                    // A postcode already entered is kept; otherwise the field starts with an empty
                    // postcode.
                    val postcode: String = (postcodeField as? PostcodeField.Valid)?.postcode ?: ""
                    onResponse.invoke(PostcodeField.Valid(postcode = postcode, issuer = binInfo.issuer()))
                } else {
                    onResponse.invoke(PostcodeField.Unsupported)
                }
            }, onFailure = {
                onResponse.invoke(PostcodeField.Error)
            })
    }
}
