/*
 * Tests money formatting, the phone number watcher and the device lookups. Each test gets one
 * watcher attached to one field, and every text the watcher reports is collected in shown. type
 * appends one character at a time, so the watcher reacts as it would to keystrokes.
 */
package com.brivabex.revolutpay

import android.content.pm.PackageInfo
import android.widget.EditText
import com.brivabex.revolutpay.api.Currency
import com.brivabex.revolutpay.api.Money
import com.brivabex.revolutpay.ui_kit.widget.listener.PhoneNumberFormattingTextWatcherProvider
import com.brivabex.revolutpay.ui_kit.widget.listener.PrefixedPhoneNumberWatcher
import com.brivabex.revolutpay.utils.CurrencyFormatter
import com.brivabex.revolutpay.utils.DeviceInfo
import com.brivabex.revolutpay.utils.DeviceInfo.getDeviceLocale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RevolutPayUtilsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val shown = mutableListOf<String>()
    private val watcher = PrefixedPhoneNumberWatcher(PhoneNumberFormattingTextWatcherProvider())
        .apply { textListener = { shown += it } }
    private val field = EditText(context).apply { addTextChangedListener(watcher) }

    /**
     * Appending each character separately fires the watcher once per character.
     */
    private fun type(text: String) = text.forEach { field.text.append(it) }

    @Test
    fun formatsMoneyWithSymbolAndLocaleSeparators() {
        assertEquals("£123.45", CurrencyFormatter(Locale.UK).formatMoney(Money(12345, Currency.GBP)))
        // The locale, not the currency, sets the separators: dots for grouping and a comma before
        // the decimals.
        assertEquals("€1.234.567,89", CurrencyFormatter(Locale.GERMANY).formatMoney(Money(123456789, Currency.EUR)))
        // Trailing zeros in the fraction are dropped: 1250 gives $12.5, and 1200 gives $12.
        assertEquals("$12.5", CurrencyFormatter(Locale.US).formatMoney(Money(1250, Currency.USD)))
        assertEquals("$12", CurrencyFormatter(Locale.US).formatMoney(Money(1200, Currency.USD)))
    }

    @Test
    fun formatsPhoneNumberAsTheCountryWithoutItsPrefix() {
        // The country decides the layout; the prefix itself never appears in the field.
        watcher.updateCountry("GB", "+44")
        type("7911123456")
        assertEquals("7911 123456", field.text.toString())
        assertEquals("7911 123456", shown.last())
    }

    @Test
    fun stopsFormattingAfterNonPhoneCharUntilEmptiedOrCountryChanges() {
        watcher.updateCountry("GB", "+44")
        // One non-phone character stops formatting for the rest of the input.
        type("79x11123456")
        assertEquals("79x11123456", field.text.toString())
        field.text.clear()
        // Clearing the field turns formatting back on.
        type("7911123456")
        assertEquals("7911 123456", field.text.toString())
        field.text.clear()
        type("x")
        watcher.updateCountry("US", "+1")
        type("2025550123")
        // The final text holds no x, so changing the country leaves only what is typed after the
        // change, formatted for the new country.
        assertEquals("202-555-0123", field.text.toString())
    }

    @Test
    fun keepsAtMostEighteenCharacters() {
        watcher.updateCountry("GB", "+44")
        type("x1234567890123456789")
        // With formatting stopped by the leading x, 20 typed characters are cut to the first 18.
        assertEquals("x12345678901234567", field.text.toString())
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    fun readsDeviceLocaleAndInstalledApp() {
        // The qualifier sets the device locale to French in France.
        assertEquals(Locale.FRANCE, context.getDeviceLocale())
        assertEquals(false, DeviceInfo.isRevolutAppInstalled(context.packageManager))
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.brivabex.revolut" })
        // Whether the paying app counts as installed follows only from the package manager knowing
        // that package name.
        assertEquals(true, DeviceInfo.isRevolutAppInstalled(context.packageManager))
    }
}
