/*
 * Keeps a list of notifications for JavaScript in private SharedPreferences and reports whether
 * the app may show notifications. The list is stored as a single JSON array string.
 * setNotifications converts the incoming bridge array into org.json objects and saves their text.
 * getNotifications parses that text and converts it back into bridge arrays and maps. The four
 * converters recurse into each other, so nested maps and arrays keep their shape on a round trip,
 * and numbers are the one type whose form can change.
 */
package com.alnolix.notification

import android.content.Context
import android.content.SharedPreferences

import androidx.core.app.NotificationManagerCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NotificationModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  /**
   * Opened once per module instance. Both the read path and the write path use this instance.
   */
  private val sharedPreferences: SharedPreferences =
    reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
  private val reContext = reactContext

  override fun getName(): String {
    return "Notification"
  }

  @ReactMethod
  fun getNotifications(promise: Promise) {
    try {
      // A missing key yields [], so a first read resolves an empty array. A stored string that is
      // not a JSON array throws, which rejects with ERROR_GET_NOTIFICATIONS.
      val notificationsString = sharedPreferences.getString(KEY_NOTIFICATIONS, "[]") ?: "[]"
      val jsonArray = JSONArray(notificationsString)
      val writableArray = jsonArrayToWritableArray(jsonArray)
      promise.resolve(writableArray)
    } catch (e: Exception) {
      LogInstrumentation.e("RNSharedPreferences", "Error obteniendo notificaciones", e)
      promise.reject("ERROR_GET_NOTIFICATIONS", "Error obteniendo notificaciones", e)
    }
  }

  @ReactMethod
  fun setNotifications(notifications: ReadableArray, promise: Promise) {
    try {
      val jsonArray = readableArrayToJsonArray(notifications)
      // The whole list replaces what was stored before. apply writes to disk asynchronously, so
      // the promise resolves true once the in-memory preferences hold the new text.
      sharedPreferences.edit().putString(KEY_NOTIFICATIONS, JSONArrayInstrumentation.toString(jsonArray)).apply()
      promise.resolve(true)
    } catch (e: Exception) {
      LogInstrumentation.e("RNSharedPreferences", "Error seteando notificaciones", e)
      promise.reject("ERROR_SET_NOTIFICATIONS", "Error seteando notificaciones", e)
    }
  }

  // Función para verificar si el permiso está habilitado
  @ReactMethod
  fun checkDeviceNotificationPermission(promise: Promise) {
    // Resolves with whether notifications are enabled for this app.
    val isNotificationEnabled: Boolean = NotificationManagerCompat.from(reContext).areNotificationsEnabled()
    promise.resolve(isNotificationEnabled);
  }

  /**
   * Walks the array by index and maps each element by its bridge type. Every number becomes a
   * double, so 5 from JavaScript is put as 5.0. Any type not listed becomes JSON null.
   */
  @Throws(JSONException::class)
  fun readableArrayToJsonArray(readableArray: ReadableArray): JSONArray {
    val jsonArray = JSONArray()
    var i = 0
    val size = readableArray.size()
    while (i < size) {
      val dynamic = readableArray.getDynamic(i)
      when (dynamic.type) {
        ReadableType.Null -> jsonArray.put(JSONObject.NULL)
        ReadableType.String -> jsonArray.put(dynamic.asString())
        ReadableType.Number -> jsonArray.put(dynamic.asDouble())
        ReadableType.Boolean -> jsonArray.put(dynamic.asBoolean())
        // Nested maps and arrays recurse into the two converters, so elements of any depth are
        // converted.
        ReadableType.Map -> jsonArray.put(readableMapToJson(dynamic.asMap()!!))
        ReadableType.Array -> jsonArray.put(readableArrayToJsonArray(dynamic.asArray()!!))
        else -> jsonArray.put(JSONObject.NULL)
      }
      i++
    }
    return jsonArray
  }

  /**
   * Writes each entry under its own key. A null entry value becomes JSONObject.NULL before the
   * type is checked. Other values are read again through the typed getter that getType selects.
   */
  @Throws(JSONException::class)
  fun readableMapToJson(readableMap: ReadableMap): JSONObject {
    val jsonObject = JSONObject()
    val iterator: Iterator<Map.Entry<String, Any?>> = readableMap.entryIterator
    while (iterator.hasNext()) {
      val entry = iterator.next()
      val key = entry.key
      if (entry.value == null) {
        jsonObject.put(key, JSONObject.NULL)
        continue
      }
      when {
        (readableMap.getType(key)) == ReadableType.String -> jsonObject.put(key, readableMap.getString(key))
        (readableMap.getType(key)) == ReadableType.Number -> jsonObject.put(key, readableMap.getDouble(key))
        (readableMap.getType(key)) == ReadableType.Boolean -> jsonObject.put(key, readableMap.getBoolean(key))
        (readableMap.getType(key)) == ReadableType.Map -> jsonObject.put(key, readableMapToJson(readableMap.getMap(key)!!))
        (readableMap.getType(key)) == ReadableType.Array -> jsonObject.put(key, readableArrayToJsonArray(readableMap.getArray(key)!!))
        else -> jsonObject.put(key, JSONObject.NULL)
      }
    }
    return jsonObject
  }

  /**
   * Rebuilds a bridge array from parsed JSON and mirrors readableArrayToJsonArray on the read
   * side.
   */
  @Throws(JSONException::class)
  fun jsonArrayToWritableArray(jsonArray: JSONArray): WritableArray {
    val writableArray: WritableArray = Arguments.createArray()
    var i = 0
    val length = jsonArray.length()
    while (i < length) {
      // JS numbers are written as doubles, but parsing the stored string can return whole numbers
      // as Int, or as Long past int range, so the Int, Long and Double branches are needed.
      // JSONObject.NULL falls through to pushNull.
      val value = jsonArray[i]
      // For example, a stored 3000000000 parses as a Long and is pushed as the double 3.0E9.
      when (value) {
        is Int -> writableArray.pushInt(value)
        is Long -> writableArray.pushDouble(value.toDouble())
        is Double -> writableArray.pushDouble(value)
        is Boolean -> writableArray.pushBoolean(value)
        is String -> writableArray.pushString(value)
        is JSONObject -> writableArray.pushMap(jsonObjectToWritableMap(value))
        is JSONArray -> writableArray.pushArray(jsonArrayToWritableArray(value))
        else -> writableArray.pushNull()
      }
      i++
    }
    return writableArray
  }

  /**
   * Applies the same per-value rules as jsonArrayToWritableArray, keyed by name. A JSON null
   * reaches the else branch and becomes putNull.
   */
  @Throws(JSONException::class)
  fun jsonObjectToWritableMap(jsonObject: JSONObject): WritableMap {
    val writableMap: WritableMap = Arguments.createMap()
    val iterator: Iterator<String> = jsonObject.keys()
    while (iterator.hasNext()) {
      val key = iterator.next()
      val value = jsonObject[key]
      when (value) {
        is Int -> writableMap.putInt(key, value)
        is Long -> writableMap.putDouble(key, value.toDouble())
        is Double -> writableMap.putDouble(key, value)
        is Boolean -> writableMap.putBoolean(key, value)
        is String -> writableMap.putString(key, value)
        is JSONObject -> writableMap.putMap(key, jsonObjectToWritableMap(value))
        is JSONArray -> writableMap.putArray(key, jsonArrayToWritableArray(value))
        else -> writableMap.putNull(key)
      }
    }
    return writableMap
  }

  companion object {
    /**
     * Both strings locate the stored data. Changing either one makes previously saved
     * notifications unreachable through this module.
     */
    private const val PREFS_NAME = "NotificationPrefs"
    private const val KEY_NOTIFICATIONS = "notifications"
  }
}
