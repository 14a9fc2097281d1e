package com.selviren.mobile.sdk.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Activity without UI that receives the redirect forwarded by the receivers and hands its URI back,
 * as the result, to whoever started it.
 */
internal class KlarnaRedirectLauncherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handOver(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handOver(intent)
    }

    // Without a redirect URI yet, it stays and waits for one to come through onNewIntent.
    private fun handOver(intent: Intent) {
        val redirect = intent.data ?: return
        setResult(RESULT_OK, Intent(Intent.ACTION_VIEW, redirect))
        finish()
    }
}
