package com.meltarex.android

/** An investigation job as the backend reports it; caseId is set once its case is saved. */
data class Job(
    val jobId: String,
    val state: String,
    val stageLabel: String,
    val recoverability: String,
    val resumable: Boolean,
    val caseId: String? = null,
    val title: String,
    val updated: Long? = null,
)
