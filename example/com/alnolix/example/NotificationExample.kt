/*
 * Calls the notification module's read, write and permission methods, then delivers a data-only
 * push to CustomFirebaseMessagingService and reads the stored list again. It ends by printing the
 * title and text of every notification the NotificationManager shadow recorded. Each promise
 * prints how it settled, and none is awaited.
 */
package com.alnolix.example

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.alnolix.CustomFirebaseMessagingService
import com.alnolix.notification.NotificationModule
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

fun notificationExample(host: Host) {
    val notifications = host.module<NotificationModule>("Notification")
    // The first read comes before any write, so it shows what the module gives when nothing is
    // stored.
    notifications.getNotifications(host.promise("Notification.getNotifications (first run)"))
    // One entry mixes a string, a boolean and a nested array holding a string and a number.
    notifications.setNotifications(
        JavaOnlyArray.of(JavaOnlyMap.of("title", "Welcome", "read", false, "tags", JavaOnlyArray.of("news", 2.0))),
        host.promise("Notification.setNotifications")
    )
    notifications.getNotifications(host.promise("Notification.getNotifications"))
    notifications.checkDeviceNotificationPermission(host.promise("Notification.checkDeviceNotificationPermission"))

    // A data-only push, handed to the service the way Firebase hands a received message on
    val service = Robolectric.buildService(CustomFirebaseMessagingService::class.java).create().get()
    // handleIntent handles an intent with the receive action the way the service handles one from
    // Firebase. The title, body and key_value_pairs extras are the data fields the service reads.
    service.handleIntent(
        Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("title", "Sale")
            .putExtra("body", "20% off today")
            .putExtra("key_value_pairs", "{\"screen\":\"offers\"}")
    )
    notifications.getNotifications(host.promise("Notification.getNotifications after a push"))
    val manager = host.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The shadow records every posted notification, so this shows whether the push produced one.
    shadowOf(manager).allNotifications.forEach {
        println("posted notification: ${it.extras.getString(Notification.EXTRA_TITLE)} / ${it.extras.getString(Notification.EXTRA_TEXT)}")
    }
}
