/*
 * Calls NativeHttp, NativeAuth and NativeRepository directly inside runBlocking, with no UI. Each
 * check asserts either the Failure carried by the thrown NativeFailure or an
 * IllegalArgumentException raised by an argument check. The SecureVault is built on Robolectric's
 * application, and the backend rule gives each test a fresh process.
 */
package com.meltarex.android

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meltarex.android.SecureVault.Record
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The rules that NativeHttp, NativeAuth and NativeRepository hold to, against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
class NativeRulesTest {
    @get:Rule val backend = Backend()
    private val http = NativeHttp()
    private val vault by lazy { SecureVault(RuntimeEnvironment.getApplication()) }
    /**
     * A 43-character token; requests with it end in AUTH, just like those with a malformed token.
     */
    private val token = "A".repeat(43)

    /**
     * thrown returns the exception or null. failure casts it to NativeFailure, so a block that
     * succeeds, or throws anything else, makes the test fail at the cast.
     */
    private fun thrown(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()
    private fun failure(block: suspend () -> Unit) = (thrown(block) as NativeFailure).failure

    @Test fun nativeHttpGuardsItsTargetAndMapsStatuses() {
        // Path traversal and fragments in the target are refused as UNSAFE_LINK.
        assertEquals(Failure.UNSAFE_LINK, failure { http.request("../../admin") })
        assertEquals(Failure.UNSAFE_LINK, failure { http.request("library#top") })
        assertEquals(Failure.AUTH, failure { http.request("library", token = "not a token") })
        assertEquals(Failure.AUTH, failure { http.request("library", token = token) })
        // An empty body sent to auth/token comes back as UNCONFIRMED, not AUTH.
        assertEquals(Failure.UNCONFIRMED, failure { http.request("auth/token", body = JSONObject()) })
        // With the backend stopped, the connection fails and maps to OFFLINE.
        backend.stop()
        assertEquals(Failure.OFFLINE, failure { http.request("library", token = token) })
    }

    @Test fun nativeAuthTakesOnlyItsOwnPendingCallback() {
        val auth = NativeAuth(vault, http)
        val code = "c".repeat(43)
        // Stores a pending sign-in with state s1, a 43-character verifier and, by default, a
        // deadline one minute ahead.
        fun pending(expiresAt: Long = System.currentTimeMillis() + 60_000) = vault.put(Record.AUTHORIZATION,
            JSONObject().put("verifier", "v".repeat(43)).put("state", "s1").put("expiresAt", expiresAt).toString())
        // No pending record is stored yet, so even a matching callback gives AUTH.
        assertEquals(Failure.AUTH, failure { auth.callback("https://app.example/native/android/callback?code=$code&state=s1") })
        // Refused in turn: the wrong host, the wrong state, an extra parameter and a short code.
        // The pending record is gone after each attempt, so it is stored again every round.
        listOf(
            "https://portal.example/native/android/callback?code=$code&state=s1",
            "https://app.example/native/android/callback?code=$code&state=s2",
            "https://app.example/native/android/callback?code=$code&state=s1&next=x",
            "https://app.example/native/android/callback?code=short&state=s1",
        ).forEach { raw ->
            pending()
            assertEquals(raw, Failure.AUTH, failure { auth.callback(raw) })
            assertNull(vault.read(Record.AUTHORIZATION))
        }
        // An expired deadline is refused even when everything else matches.
        pending(expiresAt = System.currentTimeMillis() - 1)
        assertEquals(Failure.AUTH, failure { auth.callback("https://app.example/native/android/callback?code=$code&state=s1") })
        // A well-formed callback whose code the sign-in service never issued stores no session.
        pending()
        assertEquals(Failure.UNCONFIRMED, failure { auth.callback("https://app.example/native/android/callback?code=$code&state=s1") })
        assertNull(vault.read(Record.SESSION))
    }

    @Test fun nativeRepositoryChecksIdsAndCursorsBeforeAsking() {
        val repository = NativeRepository(NativeAuth(vault, http), http)
        // Refused with IllegalArgumentException: a 1025-character cursor, a case id given where a
        // job id is expected, an uppercased job id and a path-like case id.
        assertTrue(thrown { repository.history("c".repeat(1025)) } is IllegalArgumentException)
        assertTrue(thrown { repository.status("DN-P0000001") } is IllegalArgumentException)
        assertTrue(thrown { repository.cancel(DemoRepository.JOB.uppercase()) } is IllegalArgumentException)
        assertTrue(thrown { repository.caseFile("../entitlements") } is IllegalArgumentException)
        // Well-formed calls still fail with AUTH while no session is stored.
        assertEquals(Failure.AUTH, failure { repository.balance() })
    }
}
