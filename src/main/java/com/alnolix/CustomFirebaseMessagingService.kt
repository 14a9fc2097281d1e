package com.alnolix

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.klaviyo.pushFcm.KlaviyoRemoteMessage.appendKlaviyoExtras

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CustomFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        try {
            val jsonObject = JSONObject(remoteMessage.data)
            // Storing the parsed object in place of the string does not affect the later filter:
            // getString on a nested object returns its JSON text, which saveNotification parses
            // again.
            if (jsonObject.has("key_value_pairs")) {
                val keyValuePairsStr = jsonObject.getString("key_value_pairs")
                try {
                    val keyValuePairsJson = JSONObject(keyValuePairsStr)
                    jsonObject.put("key_value_pairs", keyValuePairsJson)
                } catch (e: JSONException) {
                    // On malformed JSON the original string stays in place; saveNotification's own
                    // parse of it then throws, which aborts the save of the whole list.
                    e.printStackTrace()
                }
            }
            // Written as "yyyy-MM-dd HH:mm:ss" in the device locale and time zone;
            // saveNotification parses it with the same pattern to decide the one-week age.
            val currentDateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            jsonObject.put("notification-received-date", currentDateTime)
            val dataPayload = jsonObject.toString()
            saveNotification(dataPayload)
        } catch (e: JSONException) {
            Log.e("Notification", "Error parseando notificación: ${e.message}")
        }

        // Messages that carry a notification block are not posted here; only data-only messages
        // are.
        if (remoteMessage.notification == null && remoteMessage.data.isNotEmpty()) {
            // Built from the original data map, so the link carries "key_value_pairs" as a string
            // and has no receive timestamp; Uri.encode escapes the JSON so it fits in one query
            // parameter.
            val deepLink = "app://notification?data=${Uri.encode(JSONObject(remoteMessage.data).toString())}"
            val imageUrl = remoteMessage.data["image_url"]

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // Adds the Klaviyo extras taken from the message to the intent before it is wrapped in
            // the PendingIntent below.
            intent.appendKlaviyoExtras(remoteMessage)

            // No update flag is set, so an existing PendingIntent matching this intent (same data
            // URI) keeps its old extras, while differing deep links give distinct PendingIntents.
            val pendingIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_IMMUTABLE
            )

            // On Android 8 and later the notification only appears if a channel with this id
            // exists; title and body come from the data keys and may be null.
            val builder =
                NotificationCompat.Builder(this, "klaviyo_channel")
                    .setSmallIcon(R.drawable.ic_small_icon)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentTitle(remoteMessage.data["title"])
                    .setContentText(remoteMessage.data["body"])
                    .setContentIntent(pendingIntent)

            if (!imageUrl.isNullOrEmpty()) {
                // The download runs synchronously on the current thread; a null bitmap (bad URL,
                // non-200 status, undecodable data) leaves the notification text-only.
                val bitmap: Bitmap? = downloadImage(imageUrl)
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap)
                        .setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                }
            }

            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The fixed id 1 means each new notification replaces the one still showing from an
            // earlier message.
            notificationManager.notify(1, builder.build())
        }

    }

    /**
     * Decodes the body only on a 200 response and returns null otherwise; any exception, including
     * one from a null or malformed URL, is logged once in finally and also yields null, and the
     * stream and connection are released on every path.
     */
    private fun downloadImage(urlString: String?): Bitmap? {
        var bitmap: Bitmap? = null
        var error: Exception? = null
        var inputStream: InputStream? = null
        var connection: HttpURLConnection? = null
        try {
            val url = URL(urlString)
            connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = connection.inputStream
                bitmap = BitmapFactory.decodeStream(inputStream)
            }
        } catch (e: Exception) {
            error = e
        } finally {
            if (error != null) {
                android.util.Log.e("Notification", "Error descargando la imagen: ${error.message}")
            }
            // A failure while closing is ignored, since the bitmap is already decoded or absent by
            // then.
            try {
                inputStream?.close()
            } catch (e: IOException) {
            }
            connection?.disconnect()
        }
        return bitmap
    }

    /**
     * An entry survives only if it has both a receive date and "key_value_pairs". With an
     * "expiration-date" (dd-MM-yyyy) it stays until 23:59 of that day; otherwise it stays only
     * while received within the last seven days. An entry lacking "key_value_pairs", including the
     * one just added, is dropped. Any JSON or date parse failure aborts the method and leaves the
     * stored list as it was.
     */
    private fun saveNotification(dataPayload: String) {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key starts from an empty array.
        val notificationsJson = prefs.getString(KEY_NOTIFICATIONS, "[]") ?: "[]"

        try {
            val jsonArray = JSONArray(notificationsJson)

            // Agregar la nueva notificación
            jsonArray.put(JSONObject(dataPayload))

            // Filtrar notificaciones que aún son válidas
            val validNotifications = JSONArray()
            val currentTime = Date(System.currentTimeMillis())
            // The cutoff is exactly seven days before now, to the millisecond.
            val oneWeekAgo = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, -7)
            }
            val sdfReceivedDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val sdfExpirationDate = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault())

            for (i in 0 until jsonArray.length()) {
                val notification = jsonArray.getJSONObject(i)
                if (notification.has("notification-received-date")) {

                    val receivedDateStr = notification.getString("notification-received-date")
                    val receivedDate = sdfReceivedDate.parse(receivedDateStr)
                    val isWithinOneWeek = receivedDate?.after(oneWeekAgo.time) == true

                    if (notification.has("key_value_pairs")) {
                        val keyValuePairs = JSONObject(notification.getString("key_value_pairs"))
                        if (keyValuePairs.has("expiration-date")) {
                            val expirationDateStr =
                                keyValuePairs.getString("expiration-date") + " 23:59"
                            val expirationDate = sdfExpirationDate.parse(expirationDateStr)
                            // An entry whose expiration is at or before now is dropped regardless
                            // of its receive date.
                            if (expirationDate?.after(currentTime) == true) {
                                validNotifications.put(notification)
                            }
                        } else {
                            if (isWithinOneWeek) validNotifications.put(notification)
                        }
                    }
                }
            }

            // Guardar la lista filtrada
            val editor = prefs.edit()
            // The filtered array replaces the stored one entirely; apply() writes it
            // asynchronously.
            editor.putString(KEY_NOTIFICATIONS, validNotifications.toString()).apply()

        } catch (e: JSONException) {
            Log.e("Notification", "Error procesando la notificación: ${e.message}")
        } catch (e: ParseException) {
            Log.e("Notification", "Error parseando fechas: ${e.message}")
        }
    }

    /**
     * The new token is only logged; nothing here stores it or sends it anywhere.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("FCM", "Nuevo token recibido")
    }

    companion object {
        private const val PREFS_NAME = "NotificationPrefs"
        private const val KEY_NOTIFICATIONS = "notifications"
    }
}
