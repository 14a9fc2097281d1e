/*
 * Event names for the redirect and return receivers; eventName is the text that gets logged.
 */
package com.selviren.mobile.sdk.core.analytics

internal object Analytics {
    enum class Event(val eventName: String) {
        REDIRECT_RECEIVER_CALLED("redirectReceiverCalled"),
        AUTHENTICATION_REDIRECT_RECEIVER_CALLED("authenticationRedirectReceiverCalled"),
        RETURN_RECEIVER_RECEIVED_INTENT("returnReceiverReceivedIntent")
    }
}
