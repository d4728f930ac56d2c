/*
 * Runs an OAuth authorization-code sign-in with PKCE for an Android app, keeping the pending
 * authorization, the session and a pending revocation as records in SecureVault. begin stores a
 * verifier and state, then opens the authorize page in a Custom Tab; callback checks the redirect
 * against that record and exchanges the code for a session; accessToken returns or refreshes the
 * session's token. A mutex serializes these steps, and a generation counter, raised by invalidate
 * and logout, stops any step in flight from saving its result.
 */
package com.meltarex.android

import android.app.Activity
import android.net.Uri
import android.util.Base64
import androidx.browser.customtabs.CustomTabsIntent
import com.meltarex.android.SecureVault.Record
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom

class NativeAuth(
    private val vault: SecureVault,
    private val http: NativeHttp
) {
    private val mutex = Mutex()
    /**
     * Raised without taking the mutex; each locked method captures it first and fails instead of
     * writing if it changed across a suspending call.
     */
    private var generation = 0

    /**
     * 32 random bytes encode to 43 URL-safe characters with no padding.
     */
    private fun random(): String {
        val bytes = ByteArray(32); SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * A pending revocation counts as signed out even when a session record is present.
     */
    fun hasSession() = vault.read(Record.REVOCATION) == null && vault.read(Record.SESSION) != null

    fun invalidate() {
        generation += 1
        vault.clearPrivate()
    }

    suspend fun begin(activity: Activity) = mutex.withLock {
        // A revocation left by an earlier logout is sent first; if that request throws, no new
        // flow starts and the record stays for a later try.
        revokePending()
        val localGeneration = generation
        val verifier = random()
        val state = random()
        // The record expires ten minutes after creation: 10 * 60_000 = 600000 ms.
        val record = JSONObject().put("verifier", verifier).put("state", state).put("expiresAt", System.currentTimeMillis() + 10 * 60_000).toString()
        // Replaces any earlier pending authorization, so only the latest flow's state can match.
        vault.put(Record.AUTHORIZATION, record)
        val uri = Uri.parse("https://app.example/native/authorize").buildUpon()
            .appendQueryParameter("client_id", CLIENT)
            .appendQueryParameter("redirect_uri", REDIRECT)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("code_challenge", challenge(verifier))
            .appendQueryParameter("state", state)
            .build()
        // An invalidate() or logout() since the flow started cancels it
        if (localGeneration != generation) throw NativeFailure(Failure.AUTH)
        CustomTabsIntent.Builder().build().launchUrl(activity, uri)
    }

    suspend fun callback(raw: String) = mutex.withLock {
        val localGeneration = generation
        val uri = Uri.parse(raw)
        val authorization = JSONObject(vault.read(Record.AUTHORIZATION) ?: throw NativeFailure(Failure.AUTH))
        try {
            // The redirect must match exactly: default port, no user info or fragment, and one
            // code plus one state with no other parameters.
            if (uri.scheme != "https" || uri.host != "app.example" || uri.port != -1 || uri.userInfo != null ||
                uri.path != "/native/android/callback" || uri.fragment != null || uri.queryParameterNames != setOf("code", "state") ||
                uri.getQueryParameters("code").size != 1 || uri.getQueryParameters("state").size != 1 ||
                uri.getQueryParameter("state") != authorization.getString("state") ||
                authorization.getLong("expiresAt") <= System.currentTimeMillis()
            ) throw NativeFailure(Failure.AUTH)
            val code = uri.getQueryParameter("code") ?: throw NativeFailure(Failure.AUTH)
            // Accepts only 43 characters from the URL-safe base64 alphabet.
            if (!Regex("^[A-Za-z0-9_-]{43}$").matches(code)) throw NativeFailure(Failure.AUTH)
            val body = JSONObject().put("code", code).put("verifier", authorization.getString("verifier")).put("clientId", CLIENT).put("redirectUri", REDIRECT)
            val session = http.request("auth/token", body = body)
            // Checked after the network call, since invalidate or logout may run while it is
            // suspended.
            if (localGeneration != generation) throw NativeFailure(Failure.AUTH)
            vault.put(Record.SESSION, session.toString())
        } finally {
            // The pending authorization is single-use, whatever the outcome
            vault.clear(Record.AUTHORIZATION)
        }
    }

    suspend fun accessToken(): String = mutex.withLock {
        val localGeneration = generation
        if (vault.read(Record.REVOCATION) != null) throw NativeFailure(Failure.AUTH)
        val existing = JSONObject(vault.read(Record.SESSION) ?: throw NativeFailure(Failure.AUTH))
        // A 15-second margin applies: a token expiring in 10 s is refreshed instead of returned.
        if (existing.getLong("expiresAt") > System.currentTimeMillis() + 15_000) return existing.getString("accessToken")
        try {
            val refresh = JSONObject().put("refreshToken", existing.getString("refreshToken"))
            val refreshed = http.request("auth/refresh", body = refresh)
            if (localGeneration != generation) throw NativeFailure(Failure.AUTH)
            vault.put(Record.SESSION, refreshed.toString())
            refreshed.getString("accessToken")
        } catch (error: Exception) {
            // Offline, a timeout or rate limiting leaves the refresh token in place for a later try.
            if (error is NativeFailure && (error.failure == Failure.OFFLINE || error.failure == Failure.RATE_LIMIT)) throw error
            // Any other failure, including a generation change, wipes the private records so the
            // user must sign in again.
            vault.clearPrivate()
            throw NativeFailure(Failure.AUTH)
        }
    }

    suspend fun logout() {
        // Raised before cancelling requests, so a call that still completes cannot save its
        // result.
        generation += 1
        http.cancelAll()
        // The refresh token is kept as a pending revocation before the private records are
        // cleared.
        vault.read(Record.SESSION)?.let { vault.put(Record.REVOCATION, JSONObject(it).getString("refreshToken")) }
        vault.clearPrivate()
        mutex.withLock { revokePending() }
    }

    private suspend fun revokePending() {
        val refreshToken = vault.read(Record.REVOCATION) ?: return
        http.request("auth/revoke", body = JSONObject().put("refreshToken", refreshToken))
        // Cleared only once the revoke request returns without throwing.
        vault.clear(Record.REVOCATION)
    }

    companion object {
        const val CLIENT = "example.android"
        const val REDIRECT = "https://app.example/native/android/callback"
        /**
         * Derives the S256 challenge: the SHA-256 digest of the verifier, whose 32 bytes encode to
         * 43 URL-safe characters.
         */
        fun challenge(verifier: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
            return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }
    }
}
