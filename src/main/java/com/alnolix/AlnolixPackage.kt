package com.alnolix

import com.alnolix.lorlavan.LorlavanModule
import com.alnolix.notification.NotificationModule
import com.evtaVio.EvtaVioModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Hands the app's native modules to the React Native host when it starts.
 */
class AlnolixPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(NotificationModule(reactContext), LorlavanModule(reactContext), EvtaVioModule(reactContext))
}
