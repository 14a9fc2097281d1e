package com.selviren.mobile.sdk.core.util.platform

import android.content.ContentResolver
import android.content.Intent

internal object IntentUtils {
    private const val URI_GRANTS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION

    /**
     * Succeeds for a plain redirect: a VIEW intent carrying a URI that points at no file or content
     * and grants no access to it.
     */
    fun checkRedirectResultIntentSanitization(intent: Intent?): Result<Unit> {
        val uri = intent?.data
        val reason = when {
            intent == null -> "Redirect intent is missing."
            intent.action != Intent.ACTION_VIEW -> "Redirect intent has action ${intent.action}, not ${Intent.ACTION_VIEW}."
            uri?.scheme == null -> "Redirect intent has no URI with a scheme."
            uri.scheme == ContentResolver.SCHEME_CONTENT || uri.scheme == ContentResolver.SCHEME_FILE ->
                "Redirect intent points at a ${uri.scheme} URI."
            intent.flags and URI_GRANTS != 0 -> "Redirect intent grants URI permissions."
            else -> return Result.success(Unit)
        }
        return Result.failure(SecurityException(reason))
    }
}
