package com.brivabex.revolutpay.ui_kit.widget.listener

import android.telephony.PhoneNumberFormattingTextWatcher

class PhoneNumberFormattingTextWatcherProvider {

    /** The platform formatter for the ISO 3166-1 two-letter [countryCode]. */
    fun provide(countryCode: String): PhoneNumberFormattingTextWatcher =
        PhoneNumberFormattingTextWatcher(countryCode)
}
