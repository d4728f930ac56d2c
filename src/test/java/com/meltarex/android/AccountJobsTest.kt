/*
 * Drives the app from launch through sign-in, browsing, the case reader, token refresh and
 * sign-out, using AppDriver against the Backend rule. Assertions check on-screen text and, for
 * tokens, what the app stored in SecureVault.
 */
package com.meltarex.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.robolectric.RuntimeEnvironment
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meltarex.android.SecureVault.Record
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The signed-in jobs, from the app's start, against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
class AccountJobsTest {
    @get:Rule val backend = Backend()
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Opens the same "secure_vault" preferences the app writes to, so tests can read its stored
     * session directly.
     */
    private val vault by lazy { SecureVault(RuntimeEnvironment.getApplication()) }


    @Test fun signInLoadsTheAccount() {
        val app = AppDriver(rule)
        app.signIn()
        app.assertShows("Signed in", "3", "Sign out")
        app.tap("Home")
        app.assertShows("Why is the night sky dark?")
        app.tap("Library")
        app.assertShows("Why is the night sky dark?", "Does vitamin C prevent colds?", "Load more investigations")
        app.tap("Discover")
        app.assertShows("Why does ice float on water?", "Load more public cases")
    }

    @Test fun libraryFiltersPagesAndOpensASavedCase() {
        val app = AppDriver(rule).apply { signIn(); tap("Library") }
        // Uppercase input still matches, because the library filter ignores case.
        app.type("Search loaded investigations", "KNUCKLES")
        app.assertShows("Does cracking knuckles cause arthritis?")
        assertFalse(app.shows("Why is the night sky dark?"))
        app.type("Search loaded investigations", "")
        app.tap("Load more investigations")
        // After the second page, no history cursor is left, so the load-more button is gone.
        app.assertShows("Do bats use echolocation to find food?", "Canceled")
        assertFalse(app.shows("Load more investigations"))
        // The canceled bat job has no caseId, so the saved filter hides it.
        app.tap("Saved cases")
        assertFalse(app.shows("Do bats use echolocation to find food?"))
        app.tap("All")
        app.assertShows("Do bats use echolocation to find food?")
        app.tap("Why is the night sky dark?")
        app.assertShows("PRIVATE", "Why is the night sky dark?", "Back to investigations")
        // This private case has no public URL, so no share button is shown.
        assertFalse(app.shows("Share case"))
    }

    @Test fun discoverPagesAndTheCaseReaderShowsEveryPart() {
        val app = AppDriver(rule).apply { signIn(); tap("Discover"); tap("Load more public cases") }
        app.assertShows("Does honey ever spoil?")
        assertFalse(app.shows("Load more public cases"))
        app.tap("Are bats blind?")
        app.assertShows(
            "PUBLIC", "Conclusion", "2 captured excerpts support the question's premise and 1 contradict it.",
            "Evidence supporting", "“Many bats see well in dim light and also use echolocation.”",
            "Evidence contradicting", "“Bats are not blind.”", "Unresolved questions", "Verification guidance",
            "Read Bat vision at biology.example.", "Evidence inspector", "Sources", "Bat vision", "Export unavailable in this build",
        )
        // Claim details stay hidden until the claim is tapped.
        assertFalse(app.shows("Disposition"))
        app.tap("Bat vision bears on the question")
        app.assertShows("Disposition", "CONTESTED", "1 of 3 captured excerpts contradict the question's premise.", "CONTRADICTS")
        app.tap("Share case")
        app.tap("Open source in browser")
        // Handed-off links are recorded in order, so the share comes before the browser.
        assertEquals(listOf("share: https://casefiles.example/case/DN-P0000006", "browser: https://biology.example/bat-vision"), app.handedOff.takeLast(2))
        app.tap("Back to investigations")
        app.assertShows("Discover the evidence.")
    }

    @Test fun anExpiredTokenIsRefreshedAndARefusalSignsOut() {
        // Restarts the backend with a short token lifetime, so the next refresh has to renew the
        // access token.
        backend.stop(); backend.start("--token-ttl", "5")
        val app = AppDriver(rule).apply { signIn() }
        val first = JSONObject(vault.read(Record.SESSION)!!).getString("accessToken")
        app.tap("Refresh status only")
        assertNotEquals(first, JSONObject(vault.read(Record.SESSION)!!).getString("accessToken"))
        app.assertShows("Signed in")
        // A refresh that can't reach the server keeps the session.
        val kept = vault.read(Record.SESSION)
        backend.stop()
        app.tap("Refresh status only")
        app.assertShows(Failure.OFFLINE.userMessage, "Signed in")
        assertEquals(kept, vault.read(Record.SESSION))
        backend.start()
        app.tap("Refresh status only")
        // After the restart, the stored session is refused: the app reports AUTH, shows sign-in
        // and deletes SESSION.
        app.assertShows("Request needs attention", Failure.AUTH.userMessage, "Sign in")
        assertNull(vault.read(Record.SESSION))
        app.tap("Dismiss")
        assertFalse(app.shows("Request needs attention"))
        app.signIn()
        // A restart after a fresh sign-in again ends the session with AUTH.
        backend.stop(); backend.start()
        app.tap("Refresh status only")
        app.assertShows(Failure.AUTH.userMessage, "Sign in")
    }

    @Test fun signOutClearsTheAccountAndRevokesTheSession() {
        val app = AppDriver(rule).apply { signIn() }
        val refresh = JSONObject(vault.read(Record.SESSION)!!).getString("refreshToken")
        app.tap("Sign out")
        app.assertShows("Sign in")
        assertNull(vault.read(Record.SESSION))
        // The refresh token from before sign-out is now rejected with 401.
        assertEquals(401, backend.post("auth/refresh", JSONObject().put("refreshToken", refresh)))
        // A revocation that fails is kept and sent again at the next sign-in.
        app.signIn()
        backend.stop()
        app.tap("Sign out")
        // With the backend down, the sign-out still ends locally, but the revocation stays stored.
        assertNotNull(vault.read(Record.REVOCATION))
        backend.start()
        app.tap("Dismiss")
        app.signIn()
        // The next sign-in sends the kept revocation and clears it.
        assertNull(vault.read(Record.REVOCATION))
        app.assertShows("Signed in")
    }
}
