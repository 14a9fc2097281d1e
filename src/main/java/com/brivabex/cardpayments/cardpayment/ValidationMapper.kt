package com.brivabex.cardpayments.cardpayment

import android.util.Patterns
import java.time.YearMonth

internal class ValidationMapper {

    /** 12 to 19 digits, spaces allowed between them, passing the Luhn check. */
    fun validatePan(pan: String): Boolean {
        val digits = pan.filter { it != ' ' }
        if (digits.length !in 12..19 || !digits.all { it in '0'..'9' }) return false
        val sum = digits.reversed().withIndex().sumOf { (index, char) ->
            val digit = (char - '0') * (index % 2 + 1)
            if (digit > 9) digit - 9 else digit
        }
        return sum % 10 == 0
    }

    /** MM/YY (the slash may be left out), not before the current month. */
    fun validateExpiry(expiry: String): Boolean {
        val match = Regex("""(\d\d)/?(\d\d)""").matchEntire(expiry) ?: return false
        val month = match.groupValues[1].toInt()
        return month in 1..12 && !YearMonth.of(2000 + match.groupValues[2].toInt(), month).isBefore(YearMonth.now())
    }

    fun validateCvv(cvv: String): Boolean = cvv.length in 3..4 && cvv.all { it in '0'..'9' }

    /** Words of letters joined by spaces, apostrophes, dots or hyphens; two characters at least. */
    fun validateName(name: String): Boolean =
        name.trim().length >= 2 && Regex("""\p{L}+([ '.-]+\p{L}+)*\.?""").matches(name.trim())

    /** 3 to 10 letters, digits, spaces or hyphens, starting and ending with a letter or digit. */
    fun validatePostcode(postcode: String): Boolean =
        Regex("""[A-Za-z0-9][A-Za-z0-9 -]{1,8}[A-Za-z0-9]""").matches(postcode.trim())

    fun validateEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
}
