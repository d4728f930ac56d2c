/*
 * Turns job and case-file data into display text and lookups: plural labels, status titles, update
 * times, source-host and URL checks, claim–excerpt pairs, and stage positions that index
 * workflowStages.
 */
package com.meltarex.android

import java.net.URI
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

val workflowStages = listOf("Sources", "Analysis", "Verification", "Save case")

fun countLabel(count: Int, singular: String): String =
    "$count $singular${if (count == 1) "" else "s"}"

/**
 * Final states win over recoverability, so a COMPLETE job reads "Complete" even if it is marked
 * resumable; anything unmatched falls back to the stage label.
 */
fun statusTitle(job: Job): String = when {
    job.state == "COMPLETE" -> "Complete"
    job.state == "FAILED_FINAL" -> "Needs attention"
    job.state == "CANCELED" -> "Canceled"
    job.recoverability == "resumable" -> "Awaiting authorization"
    job.recoverability == "scheduled" -> "Scheduled"
    job.recoverability == "requires_review" -> "Review required"
    job.recoverability == "running" -> "Running"
    else -> job.stageLabel
}

/**
 * A null, zero or negative timestamp yields null; otherwise the value is read as epoch
 * milliseconds in the device time zone.
 */
fun updatedLabel(timestamp: Long?): String? = timestamp
    ?.takeIf { it > 0 }
    ?.let {
        "Updated " + DateTimeFormatter.ofPattern("MMM d, yyyy · HH:mm")
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(it))
    }

fun sourceHost(raw: String): String? = runCatching { URI(raw).host?.removePrefix("www.") }.getOrNull()

/**
 * Accepts only HTTPS URLs that have a host, carry no user info and are at most
 * 4096 characters long; unparsable input is rejected.
 */
fun safeSourceUrl(raw: String): Boolean = runCatching {
    val uri = URI(raw)
    uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null && raw.length <= 4096
}.getOrDefault(false)

/**
 * Relationships whose excerpt id matches no excerpt are dropped; pairs keep claim order, then
 * relationship order.
 */
fun evidenceFor(file: CaseFile, relationship: String): List<Pair<EvidenceClaim, Excerpt>> = file.claims.flatMap { claim ->
    claim.relationships.filter { it.label == relationship }.mapNotNull { relation ->
        file.excerpts.find { it.id == relation.excerptId }?.let { claim to it }
    }
}

/**
 * Two stage labels share index 2.
 */
fun currentWorkflowStage(job: Job): Int? = when (job.stageLabel) {
    "Retrieving evidence" -> 0
    "Analyzing sources" -> 1
    "Verifying claims", "Reconciling evidence" -> 2
    "Saving investigation" -> 3
    else -> null
}
