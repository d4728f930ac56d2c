package com.meltarex.android

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Drives MainActivity as a user and the device would: launch, taps, typing, links, back, browser hand-offs. */
class AppDriver(private val rule: ComposeTestRule) {
    // Each test has a new Application, but AndroidViewModelFactory keeps the first one in a static
    // field, and with it the first test's view model state: let it pick up this test's.
    init {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    val controller = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
    ).setup()
    /** Links that the app handed to the browser or the share sheet, in order. */
    val handedOff = mutableListOf<String>()

    /** Taps the node showing [text], or described by it (an icon). */
    fun tap(text: String) = step { rule.onAllNodes((hasText(text) or hasContentDescription(text)) and hasClickAction()).onFirst().performClick() }
    fun type(label: String, text: String) = step { rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text) }
    fun link(url: String) = step { controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    fun back() = step { controller.get().onBackPressedDispatcher.onBackPressed() }

    fun signIn() { tap("Account"); tap("Sign in") }
    fun shows(text: String) = text in texts()
    fun assertShows(vararg texts: String) = texts().let { on -> texts.forEach { assertTrue("$it in $on", it in on) } }

    val model get() = ViewModelProvider(controller.get())[NovaViewModel::class.java]

    fun step(action: () -> Unit) {
        action()
        // Network work finishes on other threads and posts back to the main looper, which runs here.
        val deadline = System.currentTimeMillis() + 20_000
        while (model.state.value.busy) {
            check(System.currentTimeMillis() < deadline) { "the app stayed busy" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        rule.waitForIdle()
        drainStartedActivities()
    }

    private fun drainStartedActivities() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val started = app.nextStartedActivity ?: return
            when (started.action) {
                Intent.ACTION_VIEW -> {
                    handedOff += "browser: ${started.dataString}"
                    if (started.data?.host == "app.example" && started.data?.path == "/native/authorize") signInPage(started.dataString!!)
                }
                Intent.ACTION_CHOOSER -> handedOff += "share: " +
                    started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.getStringExtra(Intent.EXTRA_TEXT)
            }
        }
    }

    /** The browser's part of sign-in: the stand-in's page redirects, and the redirect comes back as an App Link. */
    private fun signInPage(url: String) {
        val page = URL(url).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        val location = page.getHeaderField("Location")
        page.disconnect()
        location?.let(::link)
    }

    /** Every text, field value and icon description on screen, dialogs included, in tree order. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }?.let { out += it }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }
}
