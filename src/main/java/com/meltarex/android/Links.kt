/*
 * Turns an incoming content link into a Destination, or into null when it doesn't match. parse
 * checks the URI's parts first, then checks the id after the path prefix against the case or job
 * pattern.
 */
package com.meltarex.android

import java.net.URI

/** Where one of the app's content links leads. */
sealed interface Destination {
    data class Case(val id: String) : Destination
    data class Investigation(val id: String) : Destination
    data object Discover : Destination
}

object Links {
    /**
     * The case pattern is "DN-", one uppercase letter and seven digits, as in DN-P0000006.
     */
    private val case = Regex("^DN-[A-Z][0-9]{7}$")
    /**
     * The job pattern is a UUID in lowercase hex only, so an uppercase id is rejected.
     */
    private val job = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    fun validCase(id: String) = case.matches(id)
    fun validJob(id: String) = job.matches(id)

    /** Only https links to casefiles.example, with no user, port, query or fragment, lead anywhere. */
    fun parse(raw: String): Destination? {
        // A string the URI parser rejects gives null rather than an exception.
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        if (uri.scheme != "https" || uri.host != "casefiles.example" || uri.rawUserInfo != null || uri.port != -1 ||
            uri.rawQuery != null || uri.rawFragment != null) return null
        val path = uri.rawPath ?: return null
        return when {
            path == "/discover" -> Destination.Discover
            // The anchored regex also rejects extra segments: "/case/DN-P0000006/x" leaves
            // "DN-P0000006/x", which fails validCase.
            path.startsWith("/case/") -> path.removePrefix("/case/").takeIf(::validCase)?.let { Destination.Case(it) }
            path.startsWith("/investigation/") ->
                path.removePrefix("/investigation/").takeIf(::validJob)?.let { Destination.Investigation(it) }
            else -> null
        }
    }
}
