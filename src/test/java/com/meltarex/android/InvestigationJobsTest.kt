/*
 * Drives the app through AppDriver against a backend that is started fresh for each test. The
 * tests cover quick scans, a deep-scan job that survives an activity restart, canceling with zero
 * credits, content links, and a network that loses and regains validation. Each test taps and
 * types by visible text, then asserts on what is shown, on the model state, or on what was handed
 * off.
 */
package com.meltarex.android

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meltarex.android.SecureVault.Record
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Quick and deep scans, resume and cancel, content links and connectivity, from the app's start. */
@RunWith(AndroidJUnit4::class)
class InvestigationJobsTest {
    /**
     * A rule, so each test gets a newly started backend; a test can still stop it and restart it
     * with other options.
     */
    @get:Rule val backend = Backend()
    @get:Rule val rule = createEmptyComposeRule()
    private val question = "Investigation question"

    /**
     * Expects a signed-in app and leaves the submitted job awaiting authorization, as the callers
     * then assert.
     */
    private fun AppDriver.deepScan(input: String) { tap("Investigate"); tap("Deep"); type(question, input); tap("Start Deep Scan") }

    @Test fun quickScanListsMatchingSources() {
        val app = AppDriver(rule).apply { signIn(); tap("Investigate") }
        app.type(question, "Why does ice float?")
        app.tap("Run Quick Scan")
        app.assertShows("Why ice floats", "physics.example", "Ice is less dense than liquid water.")
        app.tap("Why ice floats")
        // Tapping a source opens no in-app screen; the driver records the browser hand-off
        // instead.
        assertEquals("browser: https://physics.example/ice-density", app.handedOff.last())
        app.type(question, "Quasars and zebras")
        app.tap("Run Quick Scan")
        app.assertShows("No sources returned")
        // A blank question is refused with UNCONFIRMED's message, not an empty result list.
        app.type(question, " ")
        app.tap("Run Quick Scan")
        app.assertShows("Request needs attention", Failure.UNCONFIRMED.userMessage)
    }

    @Test fun deepScanRunsToItsCase() {
        var app = AppDriver(rule).apply { signIn(); deepScan("Do goldfish remember sounds?") }
        app.assertShows("Awaiting authorization", "Do goldfish remember sounds?")
        // Starting the same deep scan a second time must not make a second job: after a refresh
        // only one job has this title.
        app.tap("Start Deep Scan")
        app.tap("Refresh")
        assertEquals(1, app.model.state.value.jobs.count { it.title == "Do goldfish remember sounds?" })
        // After a restart, the stored submission is the active job again.
        app.controller.pause().stop().destroy()
        app = AppDriver(rule).apply { tap("Investigate") }
        app.assertShows("Awaiting authorization", "Do goldfish remember sounds?")
        app.tap("Investigate with Deep Scan")
        app.assertShows("Scheduled")
        // The job is expected to move from Scheduled to Complete within six refreshes.
        repeat(6) { app.tap("Refresh") }
        app.assertShows("Complete")
        app.tap("Open case")
        app.assertShows("PRIVATE", "Do goldfish remember sounds?", "Goldfish memory studies")
    }

    @Test fun cancelAndResumeWithoutCredit() {
        // With the backend restarted at zero credits, authorizing the deep scan fails with
        // CREDIT's message.
        backend.stop(); backend.start("--credits", "0")
        val app = AppDriver(rule).apply { signIn(); deepScan("Are bats blind?") }
        app.tap("Investigate with Deep Scan")
        app.assertShows(Failure.CREDIT.userMessage)
        app.tap("Dismiss")
        app.tap("Cancel investigation")
        app.assertShows("Canceled")
        // The first cancel succeeds; canceling the already canceled job again reports UNCONFIRMED.
        app.tap("Cancel investigation")
        app.assertShows("Request needs attention", Failure.UNCONFIRMED.userMessage)
    }

    @Test fun contentLinksOpenTheirDestination() {
        val app = AppDriver(rule).apply { signIn() }
        app.link("https://casefiles.example/case/DN-P0000006")
        app.assertShows("Are bats blind?", "Evidence inspector")
        val job = app.model.state.value.jobs.first()
        // The id is taken from the first listed job, so the investigate screen must show that
        // job's own status title and question.
        app.link("https://casefiles.example/investigation/${job.jobId}")
        app.assertShows("Start with a question.", statusTitle(job), job.title)
        // Refused in turn: the http scheme, a foreign host, a malformed case id and a URL with a
        // 2048-character query; each is dismissed before the next one.
        listOf(
            "http://casefiles.example/discover", "https://elsewhere.example/discover", "https://casefiles.example/case/DN-1",
            "https://casefiles.example/discover?" + "x".repeat(2048),
        ).forEach { raw ->
            app.link(raw)
            app.assertShows(Failure.UNSAFE_LINK.userMessage)
            app.tap("Dismiss")
        }
        // A link that comes while the app is busy waits until the work is done.
        app.step {
            rule.onNodeWithText("Investigate").performClick()
            rule.onNodeWithText("Run Quick Scan").performClick()
            // All three actions fall in one step, so the link arrives while the scan is still
            // running.
            app.link("https://casefiles.example/discover")
        }
        app.assertShows("Discover the evidence.")
    }

    @Test fun offlineNothingIsSentAndOnlineTheWaitingLinkIsHandled() {
        val app = AppDriver(rule).apply { signIn(); tap("Investigate") }
        // With the network not validated, the scan shows no results and the link is held back
        // rather than opening Discover.
        network(app, validated = false)
        app.type(question, "Why does ice float?")
        app.tap("Run Quick Scan")
        assertFalse(app.shows("Why ice floats"))
        app.link("https://casefiles.example/discover")
        app.assertShows("Start with a question.")
        // A job that another device started while this one was offline shows up once it is back.
        val token = JSONObject(SecureVault(RuntimeEnvironment.getApplication()).read(Record.SESSION)!!).getString("accessToken")
        assertEquals(200, backend.post("investigation-jobs", JSONObject().put("jobId", UUID.randomUUID().toString()).put("input", "Is honey forever?"), token))
        // Validating the network again must open the held Discover link and, on Home, list the job
        // that was posted meanwhile.
        network(app, validated = true)
        app.assertShows("Discover the evidence.")
        app.tap("Home")
        app.assertShows("Is honey forever?")
    }

    /**
     * Sets the active network's capabilities in Robolectric's shadow ConnectivityManager, with or
     * without NET_CAPABILITY_VALIDATED. It then calls each registered callback's
     * onCapabilitiesChanged, so the app reacts at once instead of waiting for its next query.
     */
    private fun network(app: AppDriver, validated: Boolean) = app.step {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(manager.activeNetwork!!, capabilities) }
    }
}
