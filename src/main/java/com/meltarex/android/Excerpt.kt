package com.meltarex.android

/** Captured text from one source, referenced by relationships through its id. */
data class Excerpt(val id: Long, val sourceId: Long, val text: String)
