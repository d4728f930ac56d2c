/*
 * Declares the suspend calls the app makes for an account's jobs, the public library, the credit
 * balance and scans. History and library are paged, and each page starts from a null cursor.
 */
package com.meltarex.android

/** The account's investigations, the public library and the credit balance. */
interface InvestigationRepository {
    suspend fun history(cursor: String? = null): Page<Job>
    suspend fun library(cursor: String? = null): Page<LibraryCase>
    suspend fun balance(): Balance
    suspend fun status(id: String): Job
    suspend fun caseFile(id: String): CaseFile
    suspend fun quick(input: String): QuickResult
    suspend fun create(input: String, submission: Submission): Job
    suspend fun resume(id: String): Job
    suspend fun cancel(id: String): Job
}
