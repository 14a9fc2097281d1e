package com.selviren.mobile.sdk.core.util.app

import android.app.Application
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon

internal object PackageNameProvider {
    // Without an application set, the name of the app's main process is its package name.
    fun getPackageName(): String =
        KlarnaMobileSDKCommon.application?.packageName ?: Application.getProcessName().substringBefore(':')
}
