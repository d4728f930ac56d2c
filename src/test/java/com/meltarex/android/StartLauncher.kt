/*
 * Runs as a test so that it gets the backend and Compose rules. It then replays the non-empty
 * lines of target/start-steps, each written as verb:argument. After launch and after each step it
 * prints the step, the screen's texts (or a closed-app note) and whatever was handed off.
 */
package com.meltarex.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The launcher behind ./start (kept out of the test run by its name): runs the steps in target/start-steps. */
@RunWith(AndroidJUnit4::class)
class StartLauncher {
    @get:Rule val backend = Backend()
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val app = AppDriver(rule)
        show("launch", app)
        File("target/start-steps").readLines().filter { it.isNotEmpty() }.forEach { step ->
            val (verb, arg) = step.substringBefore(':') to step.substringAfter(':', "")
            when (verb) {
                "tap" -> app.tap(arg)
                "type" -> app.type(arg.substringBefore('='), arg.substringAfter('='))
                "link" -> app.link(arg)
                "back" -> app.back()
                else -> error("unknown step: $step")
            }
            show(step, app)
        }
    }

    private fun show(step: String, app: AppDriver) {
        println("== $step")
        if (app.controller.get().isFinishing) println("(the app has closed)") else app.texts().forEach(::println)
        app.handedOff.forEach(::println)
        // Clearing after printing means each step lists only the hand-offs it caused itself.
        app.handedOff.clear()
    }
}
