package com.selviren.mobile.sdk.api

import android.app.Application

object KlarnaMobileSDKCommon {
    /** The host application, set by the app; the SDK reads its resources through it. */
    var application: Application? = null
}
