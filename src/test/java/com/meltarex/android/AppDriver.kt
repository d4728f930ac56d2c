package com.meltarex.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Drives MainActivity as a user and the device would: launch, taps, typing, links, back, browser hand-offs. */
class AppDriver(private val rule: ComposeTestRule) {
    val controller = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
    ).setup()
    /** Links that the app handed to the browser or the share sheet, in order. */
    val handedOff = mutableListOf<String>()

    fun tap(text: String) = step { rule.onNodeWithText(text).performClick() }
    fun type(label: String, text: String) = step { rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text) }
    fun link(url: String) = step { controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    fun back() = step { controller.get().onBackPressedDispatcher.onBackPressed() }

    private fun step(action: () -> Unit) {
        action()
        rule.waitForIdle()
        drainStartedActivities()
    }

    private fun drainStartedActivities() {
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        while (true) {
            val started = app.nextStartedActivity ?: return
            when (started.action) {
                Intent.ACTION_VIEW -> handedOff += "browser: ${started.dataString}"
                Intent.ACTION_CHOOSER -> handedOff += "share: " +
                    started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.getStringExtra(Intent.EXTRA_TEXT)
            }
        }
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
