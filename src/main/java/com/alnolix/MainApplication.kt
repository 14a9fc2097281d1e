package com.alnolix

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.work.Configuration

/**
 * Where the program starts: the channel that pushes post on is created here once, before any
 * message can arrive.
 */
class MainApplication : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "klaviyo_channel", getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    /**
     * WorkManager, which the card library's analytics need, starts on first use with this (where a
     * merged manifest would start it from the androidx.startup provider).
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
