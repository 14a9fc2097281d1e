/*
 * Small device helpers: the first configured locale, and whether a given package is installed.
 */
package com.brivabex.revolutpay.utils

import android.content.Context
import android.content.pm.PackageManager
import java.util.Locale

object DeviceInfo {

    fun Context.getDeviceLocale(): Locale {
        // Falls back to Locale.UK when the locale list has no first entry.
        return resources.configuration.locales.get(0) ?: Locale.UK
    }

    /**
     * On Android 11 and later the lookup only sees the package if this app's manifest makes it
     * visible; otherwise the result is false.
     */
    fun isRevolutAppInstalled(packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(REVOLUT_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    internal const val REVOLUT_PACKAGE = "com.brivabex.revolut"
}
