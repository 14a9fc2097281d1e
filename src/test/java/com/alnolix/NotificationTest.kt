/*
 * Robolectric tests of the notification module and the messaging service: storing and reading the
 * list kept in the "NotificationPrefs" preferences under "notifications", the permission check,
 * posting a data push with its picture, token logging and which stored entries survive a new push.
 * Pushes go straight to the service through handleIntent, and the posted notification is read back
 * from the shadow NotificationManager.
 */
package com.alnolix

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.alnolix.notification.NotificationModule
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    /**
     * Keeps the last resolved value or reject code; the tests read it right after the call, so
     * they expect the module to settle the promise before returning.
     */
    private class Settled : Promise {
        var value: Any? = null
        var code: String? = null
        override fun resolve(value: Any?) { this.value = value }
        override fun reject(code: String, message: String?) { this.code = code }
        override fun reject(code: String, message: String?, throwable: Throwable?) { this.code = code }
    }

    private lateinit var context: ReactApplicationContext
    private lateinit var module: NotificationModule

    /**
     * The host activity is resumed on the context, and the module is picked out of the package's
     * modules by its name "Notification".
     */
    @Before
    fun host() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        context = ReactApplicationContext(activity)
        context.onHostResume(activity)
        module = AlnolixPackage().createNativeModules(context).first { it.name == "Notification" } as NotificationModule
    }

    private fun stored(): Any? = Settled().also { module.getNotifications(it) }.value

    /**
     * Writes raw JSON straight into the module's store, bypassing the module, and commit finishes
     * before the next step.
     */
    private fun store(json: String) =
        context.getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE).edit().putString("notifications", json).commit()

    /**
     * Each pair becomes a string extra of a message receive intent, handed to a fresh service as a
     * delivery would be.
     */
    private fun push(vararg data: Pair<String, String>) {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE")
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        Robolectric.buildService(CustomFirebaseMessagingService::class.java).create().get().handleIntent(intent)
    }

    /**
     * The tests expect the service to post under id 1; null means nothing was posted.
     */
    private fun posted(): Notification? =
        shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1)

    @Test
    fun setNotificationsThenGetNotificationsGivesThemBack() {
        // Mixes doubles, a large timestamp-like double, booleans, nulls and nested lists and maps,
        // so the round trip must keep every type and nesting level.
        val entries = JavaOnlyArray.of(
            JavaOnlyMap.of("id", 1.5, "title", "Hi", "read", false, "extra", null, "sent", 1734000000000.0,
                "nested", JavaOnlyMap.of("tags", JavaOnlyArray.of("a", true, null, JavaOnlyArray.of(2.5, 1734000000000.0)))),
            JavaOnlyMap.of("id", 2.5)
        )
        val set = Settled().also { module.setNotifications(entries, it) }
        assertEquals(true, set.value)
        assertEquals(entries, stored())
    }

    @Test
    fun getNotificationsIsEmptyFirstAndRejectsWhatIsNotAList() {
        // Nothing stored resolves to an empty list rather than rejecting.
        assertEquals(JavaOnlyArray.of(), stored())
        // A stored object instead of a list makes getNotifications reject with this code.
        store("{\"not\":\"a list\"}")
        assertEquals("ERROR_GET_NOTIFICATIONS", Settled().also { module.getNotifications(it) }.code)
    }

    @Test
    fun checkDeviceNotificationPermissionReportsTheAppSetting() {
        assertEquals(true, Settled().also { module.checkDeviceNotificationPermission(it) }.value)
        shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)
        assertEquals(false, Settled().also { module.checkDeviceNotificationPermission(it) }.value)
    }

    @Test
    fun aDataPushIsStoredAndPostedWithItsPicture() {
        val picture = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
        val png = java.io.ByteArrayOutputStream().also { picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/p.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
        server.start()
        // The server stops right after push returns, so the picture must be fetched within
        // handleIntent.
        try {
            push("title" to "Sale", "body" to "Today", "key_value_pairs" to "{\"screen\":\"offers\"}",
                "image_url" to "http://localhost:${server.address.port}/p.png")
        } finally {
            server.stop(0)
        }
        val entry = (stored() as JavaOnlyArray).get(0) as JavaOnlyMap
        // key_value_pairs is pushed as JSON text and comes back as a map, with a received date
        // added.
        assertEquals(JavaOnlyMap.of("screen", "offers"), entry.get("key_value_pairs"))
        assertNotNull(entry.get("notification-received-date"))
        val notification = posted()!!
        assertEquals("klaviyo_channel", notification.channelId)
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Today", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_small_icon, notification.smallIcon.resId)
        assertNotNull(notification.getLargeIcon())
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertTrue(opened.dataString!!.startsWith("app://notification?data="))
        assertEquals("{\"screen\":\"offers\"}", JSONObject(opened.data!!.getQueryParameter("data")!!).getString("key_value_pairs"))
        assertEquals("Sale", opened.getStringExtra("title"))
    }

    @Test
    fun aPictureThatCannotBeFetchedIsLeftOut() {
        // Nothing answers on port 1, yet the notification is still posted, just without a large
        // icon.
        push("title" to "Sale", "key_value_pairs" to "{}", "image_url" to "http://localhost:1/none.png")
        assertNull(posted()!!.getLargeIcon())
    }

    @Test
    fun aNewTokenIsLogged() {
        Robolectric.buildService(CustomFirebaseMessagingService::class.java).create().get().onNewToken("token")
        assertTrue(ShadowLog.getLogsForTag("FCM").any { it.msg == "Nuevo token recibido" })
    }

    @Test
    fun storedEntriesAreKeptWhileValid() {
        val day = 24 * 3600 * 1000L
        // Received dates use "yyyy-MM-dd HH:mm:ss" and expiration dates "dd-MM-yyyy", both in the
        // default locale, as the module is expected to read them.
        fun received(daysAgo: Int) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis() - daysAgo * day))
        fun expires(daysAhead: Int) = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis() + daysAhead * day))
        // Five entries: received 6 days ago stays, 8 days ago goes, 30 days ago stays while its
        // expiration date is today, one expired yesterday goes though only a day old, and one
        // without key_value_pairs goes.
        store(JSONArray()
            .put(JSONObject().put("n", "recent").put("notification-received-date", received(6)).put("key_value_pairs", JSONObject()))
            .put(JSONObject().put("n", "old").put("notification-received-date", received(8)).put("key_value_pairs", JSONObject()))
            .put(JSONObject().put("n", "old but not expired").put("notification-received-date", received(30))
                .put("key_value_pairs", JSONObject().put("expiration-date", expires(0))))
            .put(JSONObject().put("n", "expired").put("notification-received-date", received(1))
                .put("key_value_pairs", JSONObject().put("expiration-date", expires(-1))))
            .put(JSONObject().put("n", "no pairs").put("notification-received-date", received(0)))
            .toString())
        // Pruning is checked after a new push, which keeps the survivors in order and appends its
        // own entry, carrying the "n" extra, last.
        push("n" to "new", "key_value_pairs" to "{}")
        val kept = (stored() as JavaOnlyArray).let { list -> (0 until list.size()).map { (list.get(it) as JavaOnlyMap).get("n") } }
        assertEquals(listOf("recent", "old but not expired", "new"), kept)
    }
}
