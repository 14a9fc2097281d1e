/*
 * Wraps a per-country PhoneNumberFormattingTextWatcher so a field showing a number without its
 * country prefix is still formatted as a full international number. Every event is forwarded with
 * the prefix prepended and offsets shifted, and after formatting the prefix is cut back out.
 * Typing any non-dial character turns formatting off until the field is emptied or updateCountry
 * runs. isFormatting makes the watcher ignore events caused by its own edits. The text is capped
 * at 18 characters.
 */
package com.brivabex.revolutpay.ui_kit.widget.listener

import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.TextWatcher

class PrefixedPhoneNumberWatcher(private val watcherProvider: PhoneNumberFormattingTextWatcherProvider) :
    TextWatcher {

    /**
     * Until updateCountry is called, this formats for the device's locale with an empty prefix.
     */
    private var formattingWatcher: TextWatcher = PhoneNumberFormattingTextWatcher()
    private var prefix: String = ""
    private var isFormatting = false
    private var formattingDisabled = false

    private fun isPhoneNumberChar(c: Char): Boolean {
        return (Character.isDigit(c) || c == '*' || c == '#' || c == '+' || c == ',' || c == ';' || c == 'N')
    }

    @SuppressWarnings("MagicNumber")
    private fun containsNonPhoneChars(s: CharSequence?, start: Int, count: Int): Boolean {
        // Checks only the characters just inserted or about to be replaced; a null text counts as
        // having none.
        s?.slice(start until (start + count))?.let {
            for (i in 0 until it.length) {
                if (!isPhoneNumberChar(it[i])) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Must run on each country change; it also re-enables formatting turned off by earlier input.
     */
    fun updateCountry(countryCode: String, phonePrefix: String) {
        formattingWatcher = watcherProvider.provide(countryCode)
        prefix = phonePrefix
        formattingDisabled = false
    }

    override fun afterTextChanged(editable: Editable?) {

        if (isFormatting) return

        editable?.let {

            if (!formattingDisabled) {

                // For example, prefix "+44" and the typed digits are formatted together as one
                // "+44…" number; removePrefix then drops "+44" and trimStart drops the separator
                // the formatter placed after it.
                isFormatting = true
                formattingWatcher.afterTextChanged(it.insert(0, prefix))
                it.replace(0, editable.length, it.removePrefix(prefix).trimStart())
                isFormatting = false
            }

            if (editable.isEmpty()) formattingDisabled = false
            // Truncation runs even while formatting is disabled.
            if (editable.length > MAX_PHONE_LENGTH) {

                isFormatting = true
                it.delete(MAX_PHONE_LENGTH, editable.length)
                isFormatting = false
            }
        }
    }

    @SuppressWarnings("MagicNumber")
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        if (isFormatting) return

        if (count > 0 && containsNonPhoneChars(s, start, count)) {
            formattingDisabled = true
        }

        if (!formattingDisabled) {
            // Start is shifted by the prefix length so it indexes into prefix + s, matching the
            // text the formatter receives in afterTextChanged.
            formattingWatcher.beforeTextChanged(prefix + s, prefix.length + start, count, after)
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        if (isFormatting) return

        // The listener sees each user edit, but not the watcher's own insertions, reformatting or
        // truncation.
        textListener?.invoke(s.toString())

        if (count > 0 && containsNonPhoneChars(s, start, count)) {
            formattingDisabled = true
        }

        if (!formattingDisabled) {
            formattingWatcher.onTextChanged(prefix + s, prefix.length + start, before, count)
        }
    }

    var textListener: ((String) -> Unit)? = null

    companion object {
        private const val MAX_PHONE_LENGTH = 18
    }
}
