/*
 * Hosts the Compose UI around a shared view model and refreshes that model each time the screen
 * reaches STARTED. It sends incoming VIEW links to the model's auth callback only when they match
 * one exact https address, and sends every other link to content handling.
 */
package com.meltarex.android

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import java.net.URI

class MainActivity : ComponentActivity() {
    private val model: NovaViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Debug builds clear FLAG_SECURE and all other builds set it, which blocks screenshots and
        // recents previews of the window.
        if (BuildConfig.DEBUG) window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setContent { DarkNovaTheme { NovaApp(model) } }
        lifecycleScope.launch {
            // repeatOnLifecycle runs refresh again on every return to STARTED and cancels it when
            // the activity stops.
            repeatOnLifecycle(Lifecycle.State.STARTED) { model.refresh() }
        }
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent means later reads of intent see this one and not the launch
        // intent.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        if (intent == null || intent.action != Intent.ACTION_VIEW) return
        val raw = intent.dataString ?: return
        val uri = runCatching { URI(raw) }.getOrNull()
        // An unparsable URI leaves uri null, so it fails this check and goes to contentLink like
        // any other non-matching link.
        if (uri?.scheme == "https" && uri.host == "app.example" &&
            uri.rawPath == "/native/android/callback") model.authCallback(raw)
        else model.contentLink(raw)
        // Clearing the data and extras stops handle from acting on the same link again when
        // onCreate re-reads this intent after recreation.
        intent.data = null
        intent.replaceExtras(Bundle())
    }
}
