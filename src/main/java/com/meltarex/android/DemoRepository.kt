/*
 * Serves a fixed, in-memory set of fictional jobs and cases through the InvestigationRepository
 * interface, without calling any network or provider. The jobs list is the only mutable shared
 * state, and history, status, create, resume and cancel each read or change it under one mutex.
 * Library, balance, caseFile and quick build fixed values on every call. Setting offline makes
 * every method throw an OFFLINE failure before it does anything else.
 */
package com.meltarex.android

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DemoRepository : InvestigationRepository {
    companion object {
        const val JOB = "bedd787a-2933-4d55-9c0b-300000000001"
        const val CASE = "DN-D3000001"
    }

    /**
     * Checked at the start of each call, so changing it affects the next call and leaves the
     * stored jobs untouched.
     */
    var offline: Boolean = false
    private val mutex = Mutex()
    /**
     * Kept newest first: create inserts at index 0, and history returns the first 20 entries.
     */
    private val jobs = mutableListOf(
        Job(JOB, "COMPLETE", "Complete", "none", false, CASE, "Why does ice float?")
    )

    private fun check() {
        if (offline) throw NativeFailure(Failure.OFFLINE)
    }

    override suspend fun history(cursor: String?): Page<Job> = mutex.withLock {
        check()
        // Only the first page has content; any non-null cursor gives an empty page, so paging
        // stops after one request.
        Page(if (cursor == null) jobs.take(20) else emptyList())
    }

    override suspend fun library(cursor: String?): Page<LibraryCase> {
        check()
        return Page(
            if (cursor == null) listOf(LibraryCase("DN-D3000002", "A question about the night sky", "Space"))
            else emptyList()
        )
    }

    override suspend fun balance(): Balance {
        check()
        return Balance(0, 0, 0)
    }

    override suspend fun status(id: String): Job = mutex.withLock {
        check()
        jobs.firstOrNull { it.jobId == id } ?: throw NativeFailure(Failure.UNCONFIRMED)
    }

    override suspend fun caseFile(id: String): CaseFile {
        check()
        // Only the two fixed case ids resolve, and any other id fails as UNCONFIRMED.
        if (id !in setOf(CASE, "DN-D3000002")) throw NativeFailure(Failure.UNCONFIRMED)
        return CaseFile(
            id,
            if (id == CASE) "Why does ice float?" else "A question about the night sky",
            if (id == CASE) "private" else "public",
            "Fictional demonstration data. No research or verification has been performed in this build.",
            listOf(Finding("Captured evidence and accepted conclusions are shown separately.", "UNKNOWN")),
            listOf(EvidenceClaim(
                "demo-claim",
                "An example withheld claim",
                "WITHHELD",
                "Insufficient captured evidence.",
                listOf(Relationship(1, "INSUFFICIENT")),
            )),
            listOf(Excerpt(1, 1, "Fictional excerpt for reader testing, not an actual citation.")),
            true,
        )
    }

    override suspend fun quick(input: String): QuickResult {
        check()
        // Throws IllegalArgumentException for blank input or input longer than 6000 characters,
        // before any result is built.
        require(input.isNotBlank() && input.length <= 6000)
        return QuickResult(
            false,
            listOf(QuickSource("Demonstration source", "https://example.com", "Unverified fixture. No provider was called.")),
        )
    }

    override suspend fun create(input: String, submission: Submission): Job = mutex.withLock {
        check()
        require(input.isNotBlank() && input.length <= 6000 && Links.validJob(submission.jobId))
        // An existing job with the same id is returned unchanged.
        jobs.firstOrNull { it.jobId == submission.jobId }?.let { return it }
        // A new job starts QUEUED and resumable, so resume can succeed on it exactly once.
        Job(
            submission.jobId,
            "QUEUED",
            "Ready to investigate",
            "resumable",
            true,
            title = "Demonstration investigation",
        ).also { jobs.add(0, it) }
    }

    override suspend fun resume(id: String): Job = mutex.withLock {
        check()
        val index = jobs.indexOfFirst { it.jobId == id }
        // Rejects unknown ids and jobs already resumed; the seeded COMPLETE job is built with
        // resumable false, so it can never be resumed.
        if (index < 0 || !jobs[index].resumable) throw NativeFailure(Failure.UNCONFIRMED)
        val updated = jobs[index].copy(
            stageLabel = "Waiting for background execution",
            recoverability = "scheduled",
            resumable = false,
        )
        // The copy replaces the stored entry at the same position, so the list order and the job
        // state stay unchanged.
        jobs[index] = updated
        updated
    }

    override suspend fun cancel(id: String): Job = mutex.withLock {
        check()
        val index = jobs.indexOfFirst { it.jobId == id }
        // Jobs in a terminal state cannot be canceled, so a second cancel on the same id fails as
        // UNCONFIRMED.
        if (index < 0 || jobs[index].state in setOf("COMPLETE", "FAILED_FINAL", "CANCELED")) {
            throw NativeFailure(Failure.UNCONFIRMED)
        }
        val updated = jobs[index].copy(
            state = "CANCELED",
            stageLabel = "Canceled",
            recoverability = "none",
            resumable = false,
        )
        jobs[index] = updated
        updated
    }
}
