package com.alnolix

import android.app.Application
import androidx.work.Configuration

/**
 * The app. WorkManager (the card library's analytics need it) starts on first use with this
 * configuration, where a merged manifest would start it from the androidx.startup provider.
 */
class AlnolixApplication : Application(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
