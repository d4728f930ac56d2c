package com.meltarex.android

/** The client-chosen id and time of a deep scan request, so a resend cannot create a second job. */
data class Submission(val jobId: String, val submittedAt: Long)
