/*
 * Launches the real MainActivity through an Android Compose rule and checks that the Home title
 * shows. It then taps each tab by its label and checks the title of the screen it opens.
 */
package com.meltarex.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnHomeAndEachTabOpensItsScreen() {
        rule.onNodeWithText("Follow the question.").assertIsDisplayed()
        // The list ends on Home, so the tab bar must still work after every other screen has been
        // visited.
        listOf(
            "Investigate" to "Start with a question.", "Library" to "Questions worth keeping.",
            "Discover" to "Discover the evidence.", "Account" to "Your workspace, protected.", "Home" to "Follow the question.",
        ).forEach { (tab, title) ->
            rule.onNodeWithText(tab).performClick()
            rule.onNodeWithText(title).assertIsDisplayed()
        }
    }
}
