package com.meltarex.android

/** A public case listed in the library. */
data class LibraryCase(
    val caseId: String,
    val title: String,
    val category: String,
    val evidenceStatus: String? = null,
    val sourceCount: Int? = null,
)
