// Stand-in for the push SDK's helper that no registry here serves: it copies the push message's
// data onto the intent that the notification opens, as string extras.
package com.klaviyo.pushFcm

import android.content.Intent
import com.google.firebase.messaging.RemoteMessage

object KlaviyoRemoteMessage {
    fun Intent.appendKlaviyoExtras(message: RemoteMessage): Intent {
        message.data.forEach { (key, value) -> putExtra(key, value) }
        return this
    }
}
